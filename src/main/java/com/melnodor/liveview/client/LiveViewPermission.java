/*
 * Gives the tokens that make up permission strings: Type names the kind of resource and Action the
 * operation. The outer class has a private constructor and serves only as their namespace.
 * Concatenation such as Type.TABLE + ":" + Action.QUERY + ":" + name yields table:query: followed
 * by the name.
 */
package com.melnodor.liveview.client;

/**
 * The parts of the permission strings the server checks, "type:action:instance"; each constant's
 * text is its token there.
 */
public final class LiveViewPermission {

    private LiveViewPermission() {
    }

    public enum Type {
        ALERT("alert"),
        ALERT_ACTION("alertaction"),
        ALERT_GROUP("alertgroup"),
        CONNECT("connect"),
        METADATA("metadata"),
        PUBLISHER("publisher"),
        QUERY("query"),
        RLS("rls"),
        SESSION("session"),
        SHUTDOWN("shutdown"),
        STREAMBASEINFORMATION("streambaseinformation"),
        TABLE("table"),
        TUPLE("tuple"),
        WORKSPACE("workspace");

        private final String token;

        Type(String token) {
            this.token = token;
        }

        /**
         * toString returns the token rather than the constant name, and that is what makes string
         * building produce the server's text; valueOf still expects the constant name, so
         * Type.valueOf("table") throws IllegalArgumentException.
         */
        @Override
        public String toString() {
            return token;
        }
    }

    public enum Action {
        ADD("add"),
        DELETE("delete"),
        DELETE_SELF("deleteSelf"),
        EXPORT("export"),
        GET("get"),
        IMPORT("import"),
        INFO("info"),
        KILL("kill"),
        LIST("list"),
        LIST_SELF("listSelf"),
        MANAGE("manage"),
        PUBLISH("publish"),
        QUERY("query"),
        REMOVE("remove"),
        SEND("send"),
        SET("set"),
        SET_SELF("setSelf"),
        STOP("stop"),
        /**
         * This constant shares the token delete with DELETE, and ALERT_ACTION_PUBLISH shares
         * publish with PUBLISH, so a token alone does not tell which constant produced it.
         */
        ALERT_ACTION_DELETE("delete"),
        ALERT_ACTION_EMAIL("email"),
        ALERT_ACTION_INVOKE_HTTP("invokehttp"),
        ALERT_ACTION_JAVA("java"),
        ALERT_ACTION_LIVEVIEW_PUBLISH("lvpublish"),
        ALERT_ACTION_OS_CMD("oscmd"),
        ALERT_ACTION_PUBLISH("publish"),
        ALERT_ACTION_SEND_TUPLE("sendtuple");

        private final String token;

        Action(String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return token;
        }
    }
}
