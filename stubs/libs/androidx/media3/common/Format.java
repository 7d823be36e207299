// Stand-in for Media3's Format: a media format with public fields, built by Format.Builder.
package androidx.media3.common;

/**
 * Keeps only five fields, and cryptoType is always C.CRYPTO_TYPE_NONE because this Builder has no
 * setCryptoType, unlike the library's.
 */
public final class Format {
    private static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int sampleRate;
    public final int channelCount;
    public final int pcmEncoding;
    public final int cryptoType;

    private Format(Builder builder) {
        sampleMimeType = builder.sampleMimeType;
        sampleRate = builder.sampleRate;
        channelCount = builder.channelCount;
        pcmEncoding = builder.pcmEncoding;
        cryptoType = C.CRYPTO_TYPE_NONE;
    }

    public static final class Builder {
        private String sampleMimeType;
        private int sampleRate = NO_VALUE;
        private int channelCount = NO_VALUE;
        private int pcmEncoding = NO_VALUE;

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        public Builder setChannelCount(int channelCount) {
            this.channelCount = channelCount;
            return this;
        }

        public Builder setPcmEncoding(int pcmEncoding) {
            this.pcmEncoding = pcmEncoding;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
