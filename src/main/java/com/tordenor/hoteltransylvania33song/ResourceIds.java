package com.tordenor.hoteltransylvania33song;

/**
 * Resource ids that views read by name, taken from the generated R.
 */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class Styleables {

        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
