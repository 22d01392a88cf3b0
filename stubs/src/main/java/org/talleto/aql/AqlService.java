// Stand-in for the host's API: only the members the addon calls.
package org.talleto.aql;

import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;

public interface AqlService {

    <R> AqlEagerResult<R> executeQueryEager(AqlBase<?, R> query);

    <R> AqlLazyResult<R> executeQueryLazy(AqlBase<?, R> query);
}
