package in.ubee.models;

import in.ubee.api.exception.MapInvalidImageException;
import in.ubee.private_.SvgElement;
import in.ubee.private_.SvgException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The image of a retail map: its SVG document, whose element ids name the map's regions.
 */
public class MapImage {

    private final SvgElement svg;

    /**
     * @param svgData the SVG document
     * @throws MapInvalidImageException when the data is not an SVG document
     */
    public MapImage(byte[] svgData) throws MapInvalidImageException {
        try {
            svg = SvgElement.parse(new ByteArrayInputStream(svgData));
        } catch (IOException | SvgException e) {
            throw new MapInvalidImageException("Invalid map image", e);
        }
    }

    /**
     * @return the root element of the SVG document
     */
    public SvgElement getSvg() {
        return svg;
    }
}
