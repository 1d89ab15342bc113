package in.ubee.private_;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An element of an SVG document, with its attributes and child elements (text is not kept).
 */
public class SvgElement {

    /**
     * Elements that can form a region of their own: the filled shapes and groups.
     */
    private static final List<String> REGION_TAGS = Arrays.asList(
            "rect", "polygon", "polyline", "path", "circle", "ellipse", "g");

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<SvgElement> children = new ArrayList<>();

    SvgElement(String name) {
        this.name = name;
    }

    /**
     * Reads an SVG document into its element tree.
     *
     * @return the root element
     * @throws SvgException when the document is not well-formed XML
     */
    public static SvgElement parse(InputStream in) throws IOException {
        TreeBuilder builder = new TreeBuilder();
        SvgParser.read(new InputSource(in), builder);
        return builder.root;
    }

    /**
     * @return the tag name
     */
    public String tagName() {
        return name;
    }

    /**
     * @return the attributes by name, changeable
     */
    public Map<String, String> attributes() {
        return attributes;
    }

    public List<SvgElement> children() {
        return children;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Moves a fill given in the style attribute of this element and its descendants to their fill
     * attribute, where hasDefaultFill, hasUnsetFill and setAttribute work on it.
     */
    public void prepare() {
        String style = attributes.get("style");
        if (style != null) {
            StringBuilder rest = new StringBuilder();
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0 && declaration.substring(0, colon).trim().equals("fill")) {
                    attributes.put("fill", declaration.substring(colon + 1).trim());
                } else if (!declaration.trim().isEmpty()) {
                    rest.append(declaration.trim()).append(';');
                }
            }
            attributes.put("style", rest.toString());
        }
        for (SvgElement child : children) {
            child.prepare();
        }
    }

    /**
     * @return true for fill="none", which marks the map's open (walkable) area
     */
    public boolean hasDefaultFill() {
        return "none".equals(attributes.get("fill"));
    }

    /**
     * @return true for a shape or group without a fill: each of them is a region of its own
     */
    public boolean hasUnsetFill() {
        return !attributes.containsKey("fill") && REGION_TAGS.contains(name);
    }

    /**
     * @return this element and its descendants as an XML document, in UTF-8
     */
    public InputStream openStream() {
        StringBuilder xml = new StringBuilder();
        write(xml);
        return new ByteArrayInputStream(xml.toString().getBytes(Charset.forName("UTF-8")));
    }

    private void write(StringBuilder xml) {
        xml.append('<').append(name);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            xml.append(' ').append(attribute.getKey()).append("=\"")
                    .append(attribute.getValue().replace("&", "&amp;").replace("<", "&lt;")
                            .replace(">", "&gt;").replace("\"", "&quot;"))
                    .append('"');
        }
        if (children.isEmpty()) {
            xml.append("/>");
            return;
        }
        xml.append('>');
        for (SvgElement child : children) {
            child.write(xml);
        }
        xml.append("</").append(name).append('>');
    }

    private static class TreeBuilder extends DefaultHandler {
        private final List<SvgElement> open = new ArrayList<>();
        private SvgElement root;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            SvgElement element = new SvgElement(qName);
            for (int i = 0; i < attributes.getLength(); i++) {
                element.attributes.put(attributes.getQName(i), attributes.getValue(i));
            }
            if (open.isEmpty()) {
                root = element;
            } else {
                open.get(open.size() - 1).children.add(element);
            }
            open.add(element);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            open.remove(open.size() - 1);
        }
    }
}
