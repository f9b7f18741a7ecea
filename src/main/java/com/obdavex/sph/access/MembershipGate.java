/*
 * A single volatile check function, replaceable at any time by setChecker, decides whether
 * downloads are allowed; allow uses whichever function is current when it is called.
 */
package com.obdavex.sph.access;

import java.util.function.BooleanSupplier;

/**
 * 视频号下载的会员门控。由宿主注入会员判定器；未注入时默认放行，
 * 注入 null 时一律拒绝，判定器抛异常时也拒绝。
 */
public final class MembershipGate {

    public static final String VIP_REQUIRED = "视频号下载仅限会员使用，请开通会员后重试";

    private static volatile BooleanSupplier checker = () -> true;

    private MembershipGate() {
    }

    /** 注入会员判定器。 */
    public static void setChecker(BooleanSupplier supplier) {
        checker = supplier != null ? supplier : () -> false;
    }

    /** 是否允许当前用户下载视频号资源（会员）。 */
    public static boolean allow() {
        try {
            return checker.getAsBoolean();
        } catch (Exception ignored) {
            // Only Exception is caught, so an Error thrown by the checker still propagates to the
            // caller.
            return false;
        }
    }
}
