package in.ubee.private_;

/**
 * An SVG document or element that cannot be read.
 */
public class SvgException extends RuntimeException {

    public SvgException(String message) {
        super(message);
    }

    public SvgException(String message, Throwable cause) {
        super(message, cause);
    }
}
