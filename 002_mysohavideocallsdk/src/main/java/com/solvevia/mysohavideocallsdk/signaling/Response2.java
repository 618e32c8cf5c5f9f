/*
 * Models signaling replies as a base holding an optional JSONObject payload, with subclasses for
 * an empty reply, a numeric code with detail, a result string, or a text string.
 */
package com.solvevia.mysohavideocallsdk.signaling;

import org.json.JSONObject;

public class Response2 {

    private JSONObject data;

    public Response2() {}

    public Response2(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public static class EmptyResponse extends Response2 {
        /**
         * Calls the no-argument base constructor, so getData returns null.
         */
        public EmptyResponse(){}
    }

    public static class CodeResponse extends Response2 {
        private int code;
        private String detail;
        /**
         * Only code and method are kept, and method becomes the value of getDetail.
         */
        public CodeResponse(int line, int code, String method) {
            this.code = code;
            this.detail = method;
        }

        public int getCode() {
            return code;
        }

        public String getDetail() {
            return detail;
        }
    }

    public static class ResultResponse extends Response2 {
        private String result;

        private boolean isActive;

        public ResultResponse(JSONObject data, String result, String method) {
            super(data);
            this.result = result;
            // No setter is shown, so isActive returns true for every instance.
            isActive = true;

        }

        public String getResult() {
            return result;
        }


        public boolean isActive() {
            return isActive;
        }
    }

    public static class TextResponse extends Response2 {
        private String text;
        /**
         * Only text and data are kept.
         */
        public TextResponse(String text, JSONObject data, String param) {
            super(data);
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
