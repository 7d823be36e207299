// Stand-in for Media3's MediaCodecSelector: lists decoders for a MIME type; DEFAULT asks the platform's MediaCodecList.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

public interface MediaCodecSelector {
    /**
     * The secure and tunneling flags are ignored here, while Media3's DEFAULT passes them on when
     * it picks decoders.
     */
    MediaCodecSelector DEFAULT = (mimeType, requiresSecureDecoder, requiresTunnelingDecoder) -> {
        List<MediaCodecInfo> decoders = new ArrayList<>();
        for (android.media.MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) decoders.add(new MediaCodecInfo(info.isHardwareAccelerated()));
            }
        }
        return decoders;
    };

    List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder,
                                         boolean requiresTunnelingDecoder);
}
