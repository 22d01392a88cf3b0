// Stand-in for the host: the binary store, i.e. the stored files' contents found by checksum.
package org.talleto.host.storage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jfrog.storage.binstore.exceptions.BinaryNotFoundException;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.talleto.checksum.ChecksumType;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.storage.binstore.service.BinaryService;

@Component
public class HostBinaryService implements BinaryService, ArtifactoryBinaryService {
    @Autowired
    private HostRepositoryService repositoryService;

    private StoredNode find(ChecksumType type, String checksum) {
        return repositoryService.allNodes().filter(n -> !n.folder).filter(n -> checksum != null
                && checksum.equalsIgnoreCase(switch (type) {
                    case sha1 -> n.sha1;
                    case sha256 -> n.sha256;
                    case md5 -> n.md5;
                })).findFirst().orElse(null);
    }

    @Override
    public InputStream getBinary(String sha1) {
        StoredNode node = find(ChecksumType.sha1, sha1);
        return node == null ? null : new ByteArrayInputStream(node.content);
    }

    @Override
    public BinaryElement findBinary(ChecksumType checksumType, String checksum) {
        StoredNode node = find(checksumType, checksum);
        return node == null ? null : new BinaryElement(node.sha1, node.content.length);
    }

    @Override
    public InputStream getBinary(BinaryElement binaryElement) {
        InputStream binary = getBinary(binaryElement.getSha1());
        if (binary == null) {
            throw new BinaryNotFoundException("No binary with sha1 '" + binaryElement.getSha1() + "'");
        }
        return binary;
    }
}
