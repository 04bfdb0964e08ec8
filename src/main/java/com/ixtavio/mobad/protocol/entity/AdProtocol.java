/*
 * Groups the protocol's types: an action enum whose constants carry wire numbers, and a corner
 * badge's action and position.
 */
package com.ixtavio.mobad.protocol.entity;

/**
 * 广告协议实体
 */
public final class AdProtocol {
    /**
     * The private constructor leaves the class as a namespace for its nested types.
     */
    private AdProtocol() {
    }

    /**
     * 点击后的行为类型
     */
    public enum ActionType {
        /**
         * getNumber returns the number given here, so DOWNLOAD yields 2.
         */
        DOWNLOAD(2);

        private final int number;

        ActionType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    /**
     * 角标信息
     */
    public static class PendantInfo {
        public ActionType actionType;
        public Position position;

        public enum Position {
            TOP_LEFT_CORNER,
            TOP_RIGHT_CORNER,
            BOTTOM_LEFT_CORNER,
            BOTTOM_RIGHT_CORNER
        }
    }
}
