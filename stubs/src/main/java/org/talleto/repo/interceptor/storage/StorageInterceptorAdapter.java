// Stand-in for the host's API: only the members the addon calls.
package org.talleto.repo.interceptor.storage;

import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;

/** Storage event callbacks, all doing nothing; interceptors override the events they handle. */
public class StorageInterceptorAdapter {

    public void afterCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
    }

    public void afterDelete(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
    }

    public void afterMove(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
    }

    public void afterCopy(VfsItem<? extends ItemInfo> sourceItem, VfsItem<? extends ItemInfo> targetItem,
            MutableStatusHolder statusHolder, Properties properties, InterceptorMoveCopyContext ctx) {
    }

    public void afterPropertyCreate(VfsItem<? extends ItemInfo> fsItem, MutableStatusHolder statusHolder, String key,
            String... values) {
    }
}
