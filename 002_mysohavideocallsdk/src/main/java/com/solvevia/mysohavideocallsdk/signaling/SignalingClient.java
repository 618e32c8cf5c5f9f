/*
 * Turns the callback-based request inherited from SignalingBase into an RxJava Observable and adds
 * a blocking variant for worker threads. syncRequest fills a JSONObject through a ParamsBuilder
 * and wraps the request in an Observable. It then blocks until onSuccess or onFailure fires.
 */
package com.solvevia.mysohavideocallsdk.signaling;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import io.reactivex.Observable;

import org.json.JSONObject;

/**
 * Клиент для взаимодействия с API сигнального сервера.
 */

public class SignalingClient extends SignalingBase {

    public SignalingClient(@NonNull WebSocketClient client, @NonNull Listener observer) {
        super(client, observer);
    }

    private Observable requestObservable(String method, String data, @NonNull JSONObject params) {
        String s = "request(), method: "+method;

        // Observable.create is cold, so the request is sent only on subscription, and it is sent
        // again on every subscription.
        return Observable.create(emitter -> {
            request(method, data, params, new RequestCallback() {
                @Override
                public void onSuccess(String result) {
                    // The isDisposed check stops emissions after the subscriber has gone.
                    if (!emitter.isDisposed()) emitter.onNext(result);
                }

                @Override
                public void onFailure(long code, String error) {
                    // A failure reaches subscribers as a SignalingException carrying the code and
                    // message.
                    if (!emitter.isDisposed()) emitter.onError(new SignalingException(code, error));
                }
            });
        });
    }

    /**
     * Синхронный запрос
     *
     * @param method  - имя метода
     * @param data    - данные запроса
     * @param builder - заполнение параметров запроса
     * @return ответ
     */
    @WorkerThread
    public String syncRequest(String method, String data, @NonNull ParamsBuilder builder) throws SignalingException {
        JSONObject params = new JSONObject();
        // The params must be filled before the Observable is built, because the request reads them
        // when it is sent.
        builder.fillParams(params);
        String s = "syncRequest(), method: "+method + " data: "+ params;
        // Blocks until the first emission or error. If neither callback ever fires, the calling
        // thread waits forever.
        return (String) requestObservable(method, data, params).blockingFirst();

    }

    /**
     * Lets callers write the request parameters straight into a fresh JSONObject.
     */
    public interface ParamsBuilder {
        void fillParams(JSONObject params);
    }



}
