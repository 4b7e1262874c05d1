/* Stand-in for the host integration server's API (no registry serves it): writes pipelines as XML. */
package com.wm.util.coder;

import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a pipeline as a "pipeline" element holding, for each key, a "value" element (text), a
 * "list" element (its items) or a "record" element (a nested pipeline), named by a "name" attribute.
 */
public class IDataXMLCoder {
    public void writeToFile(File file, IData data) throws IOException {
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out);
            xml.writeStartDocument("UTF-8", "1.0");
            xml.writeCharacters("\n");
            xml.writeStartElement("pipeline");
            writeValues(xml, data, 1);
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.close();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private static void writeValues(XMLStreamWriter xml, IData data, int depth) throws XMLStreamException {
        for (Map.Entry<String, Object> entry : new ArrayList<>(data.values().entrySet())) {
            write(xml, entry.getKey(), entry.getValue(), depth);
        }
        xml.writeCharacters("\n" + "  ".repeat(depth - 1));
    }

    private static void write(XMLStreamWriter xml, String name, Object value, int depth) throws XMLStreamException {
        xml.writeCharacters("\n" + "  ".repeat(depth));
        xml.writeStartElement(value instanceof IData ? "record" : value instanceof Object[] ? "list" : "value");
        if (name != null) {
            xml.writeAttribute("name", name);
        }
        if (value instanceof IData) {
            writeValues(xml, (IData) value, depth + 1);
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                write(xml, null, item, depth + 1);
            }
            xml.writeCharacters("\n" + "  ".repeat(depth));
        } else if (value != null) {
            xml.writeCharacters(String.valueOf(value));
        }
        xml.writeEndElement();
    }
}
