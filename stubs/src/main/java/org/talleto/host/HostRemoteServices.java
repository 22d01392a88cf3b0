// Stand-in for the host: the services it hands to remote repositories (online monitor, rate limiter, research), none of whose members are called.
package org.talleto.host;

import org.springframework.stereotype.Component;
import org.talleto.api.repo.ResearchService;
import org.talleto.async.AsyncExecutor;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;

@Component
public class HostRemoteServices implements OnlineMonitorService, IRequestRateLimiterService, ResearchService,
        AsyncExecutor {
}
