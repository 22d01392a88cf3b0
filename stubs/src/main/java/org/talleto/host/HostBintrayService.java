// Stand-in for the host: its Bintray service, whose clients share one in-memory Bintray server.
package org.talleto.host;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.jfrog.bintray.client.api.handle.Bintray;
import org.springframework.stereotype.Component;
import org.talleto.api.bintray.BintrayService;

/** The server's "subject/repo" repositories are named by the system property bintray.repositories (comma separated). */
@Component
public class HostBintrayService implements BintrayService {
    private final Map<String, byte[]> store = new ConcurrentHashMap<>();

    @Override
    public Bintray createBasicAuthBintrayClient() {
        String repos = System.getProperty("bintray.repositories", "");
        return new Bintray(store, Arrays.stream(repos.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList());
    }
}
