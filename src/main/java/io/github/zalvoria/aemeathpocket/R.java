package io.github.zalvoria.aemeathpocket;

public final class R {
    public static final class drawable {
        public static final int pet_icon = 2130771968;
    }
}
