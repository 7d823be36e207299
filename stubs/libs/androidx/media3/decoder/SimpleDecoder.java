// Stand-in for Media3's SimpleDecoder: each queued input is decoded by decode() into a free output buffer.
package androidx.media3.decoder;

import java.util.ArrayDeque;

/** Decoding runs on the thread that queues the input or releases an output buffer. */
public abstract class SimpleDecoder<
        I extends DecoderInputBuffer, O extends DecoderOutputBuffer, E extends DecoderException>
        implements Decoder<I, O, E> {
    private final ArrayDeque<I> freeInput = new ArrayDeque<>();
    private final ArrayDeque<I> queuedInput = new ArrayDeque<>();
    private final ArrayDeque<O> freeOutput = new ArrayDeque<>();
    private final ArrayDeque<O> decodedOutput = new ArrayDeque<>();
    private E exception;

    protected SimpleDecoder(I[] inputBuffers, O[] outputBuffers) {
        for (int i = 0; i < inputBuffers.length; i++) {
            inputBuffers[i] = createInputBuffer();
            freeInput.add(inputBuffers[i]);
        }
        for (int i = 0; i < outputBuffers.length; i++) {
            outputBuffers[i] = createOutputBuffer();
            freeOutput.add(outputBuffers[i]);
        }
    }

    protected final void setInitialInputBufferSize(int size) {
        // Unlike the library's SimpleDecoder, this does not check that every input buffer is still
        // free.
        for (I buffer : freeInput) buffer.ensureSpaceForWrite(size);
    }

    @Override
    public synchronized I dequeueInputBuffer() throws E {
        if (exception != null) throw exception;
        return freeInput.poll();
    }

    @Override
    public synchronized void queueInputBuffer(I inputBuffer) throws E {
        if (exception != null) throw exception;
        queuedInput.add(inputBuffer);
        decodeQueued();
    }

    @Override
    public synchronized O dequeueOutputBuffer() throws E {
        if (exception != null) throw exception;
        return decodedOutput.poll();
    }

    protected synchronized void releaseOutputBuffer(O outputBuffer) {
        freeOutput.add(outputBuffer);
        decodeQueued();
    }

    @Override
    public synchronized void release() {
        queuedInput.clear();
        decodedOutput.clear();
    }

    private void decodeQueued() {
        while (exception == null && !queuedInput.isEmpty() && !freeOutput.isEmpty()) {
            I input = queuedInput.poll();
            O output = freeOutput.poll();
            E error;
            try {
                // reset is always false here because this stub has no flush(), whereas the
                // library's SimpleDecoder passes true for the first decode after a flush.
                error = decode(input, output, false);
            } catch (RuntimeException e) {
                error = createUnexpectedDecodeException(e);
            }
            input.clear();
            freeInput.add(input);
            if (error != null) {
                exception = error;
                freeOutput.add(output);
            } else {
                decodedOutput.add(output);
            }
        }
    }

    protected abstract I createInputBuffer();

    protected abstract O createOutputBuffer();

    protected abstract E createUnexpectedDecodeException(Throwable error);

    protected abstract E decode(I inputBuffer, O outputBuffer, boolean reset);
}
