/*
 * Models signaling messages as a base holding an optional JSONObject payload, with subclasses for
 * a request from the server, the error reply to a request, the successful reply to a request, and
 * a notification.
 */
package com.solvevia.mysohavideocallsdk.socket;

import org.json.JSONObject;

public class Message {

    private JSONObject data;

    public Message() {}

    public Message(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public static class Request extends Message {
        private String id;
        private String method;

        public Request(String id, String method, JSONObject data) {
            super(data);
            this.id = id;
            this.method = method;
        }

        public String getId() {
            return id;
        }

        public String getMethod() {
            return method;
        }
    }

    public static class Error extends Message {
        private String id;
        private int errorCode;
        private String errorMessage;
        /**
         * Only the request id, the code and the reason are kept.
         */
        public Error(String id, int errorCode, String errorMessage) {
            this.id = id;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getId() {
            return id;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    public static class Response extends Message {
        private String id;

        private boolean isActive;

        public Response(JSONObject data, String id, String method) {
            super(data);
            this.id = id;
            // No setter is shown, so isActive returns true for every instance.
            isActive = true;

        }

        public String getId() {
            return id;
        }


        public boolean isActive() {
            return isActive;
        }
    }

    public static class Notification extends Message {
        private String method;
        /**
         * Only method and data are kept.
         */
        public Notification(String method, JSONObject data, String param) {
            super(data);
            this.method = method;
        }

        public String getMethod() {
            return method;
        }
    }
}
