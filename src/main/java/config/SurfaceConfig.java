/*
 * Both classes hold only values fixed at construction; StreamUseCase boxes one long and getValue
 * returns it unchanged, so a surface's use case cannot change after it is built.
 */
package config;

/** A surface of a camera session and the stream use case it asks for. */
public final class SurfaceConfig {
    public final StreamUseCase useCase;

    public SurfaceConfig(StreamUseCase useCase) {
        this.useCase = useCase;
    }

    /** A stream use case, valued as CameraMetadata.SCALER_AVAILABLE_STREAM_USE_CASES_*. */
    public static final class StreamUseCase {
        private final long value;

        public StreamUseCase(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
