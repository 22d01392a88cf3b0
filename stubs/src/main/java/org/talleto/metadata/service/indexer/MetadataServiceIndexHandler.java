// Stand-in for the host's API: only the members the addon calls.
package org.talleto.metadata.service.indexer;

import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;

/**
 * Sends packages to the metadata service's index.
 */
public interface MetadataServiceIndexHandler {

    void indexPackageAsync(ItemInfo itemInfo, Properties properties);
}
