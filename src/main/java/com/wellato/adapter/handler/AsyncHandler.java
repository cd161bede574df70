package com.wellato.adapter.handler;

import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;

/**
 * Callback of an asynchronous data adapter call: exactly one of the two methods is called with the
 * outcome and the context of the call.
 *
 * @param <T> type of the result
 */
public interface AsyncHandler<T> {

    void onSuccess(T result, Context context);

    void onError(DataAdapterException exception, Context context);
}
