/*
 * A generic JAXB helper bound to one file and one root class. The context is built once in the
 * constructor, write marshals an object into the file and read unmarshals it back. Errors during
 * construction and write throw IllegalStateException, while read logs its error and returns null.
 */
package ru.ixravik.uc.uccontainer.utils;

import java.io.File;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlSerializer<T> {
    private static final Logger log = LoggerFactory.getLogger(XmlSerializer.class);

    private JAXBContext jaxbContext;

    private File file;

    public XmlSerializer(File file, Class<T> clazz) {
        this.file = file;
        try {
            jaxbContext = JAXBContext.newInstance(clazz);
        } catch (JAXBException e) {
            // The failure is logged and rethrown, so the cause reaches the caller.
            log.error("Ошибка в маршаллере", e);
            throw new IllegalStateException("Ошибка в маршаллере", e);
        }
    }

    public void write(T obj) {
        try {
            // Marshals twice, first as formatted XML into the file and then into a string logged
            // at info level, so the whole document also appears in the log.
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            jaxbMarshaller.marshal(obj, file);
            StringWriter sw = new StringWriter();
            jaxbMarshaller.marshal(obj, sw);
            log.info(sw.toString());
        } catch (JAXBException e) {
            log.error("Ошибка в маршаллере во время маршаллинга", e);
            throw new IllegalStateException("Ошибка в маршаллере во время маршаллинга", e);
        }
    }

    public T read() {
        T obj = null;

        try {
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            // Unchecked cast: the result is whatever root object the file holds, and a mismatch
            // with T shows up only later as a ClassCastException where the caller uses it.
            obj = (T) jaxbUnmarshaller.unmarshal(file);
        } catch (JAXBException e) {
            log.error("Ошибка в маршаллере во время анмаршаллинга", e);
        }
        return obj;
    }
}
