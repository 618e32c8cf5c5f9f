/*
 * Turns the callback-based request inherited from Peer into an RxJava Observable and adds
 * a blocking variant for worker threads. syncRequest fills a JSONObject through a ParamsBuilder
 * and wraps the request in an Observable. It then blocks until onSuccess or onFailure fires.
 */
package com.solvevia.mysohavideocallsdk.socket;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import io.reactivex.Observable;

import org.json.JSONObject;

/**
 * Клиент для взаимодействия с API сигнального сервера.
 */

public class MshSocket extends Peer {

    public MshSocket(@NonNull AbsWebSocketTransport transport, @NonNull Listener observer) {
        super(transport, observer);
    }

    private Observable requestObservable(String method, String id, @NonNull JSONObject params) {
        // Observable.create is cold, so the request is sent only on subscription, and it is sent
        // again on every subscription.
        return Observable.create(emitter -> {
            request(method, id, params, new RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    // The isDisposed check stops emissions after the subscriber has gone.
                    if (!emitter.isDisposed()) emitter.onNext(result);
                }

                @Override
                public void onFailure(long code, String error) {
                    // A failure reaches subscribers as a MshSocketException carrying the code and
                    // message.
                    if (!emitter.isDisposed()) emitter.onError(new MshSocketException(code, error));
                }
            });
        });
    }

    /**
     * Синхронный запрос
     *
     * @param method  - имя метода
     * @param id      - id запроса
     * @param builder - заполнение параметров запроса
     * @return ответ
     */
    @WorkerThread
    public String syncRequest(String method, String id, @NonNull ParamsBuilder builder) throws MshSocketException {
        JSONObject params = new JSONObject();
        // The params must be filled before the Observable is built, because the request reads them
        // when it is sent.
        builder.fillParams(params);
        // Blocks until the first emission or error. Peer fails every pending request when the
        // socket drops, so the calling thread does not wait forever.
        return (String) requestObservable(method, id, params).blockingFirst();

    }

    /**
     * Lets callers write the request parameters straight into a fresh JSONObject.
     */
    public interface ParamsBuilder {
        void fillParams(JSONObject params);
    }



}
