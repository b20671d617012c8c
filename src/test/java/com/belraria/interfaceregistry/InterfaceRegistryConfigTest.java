/*
 * Checks that XML configs given to InterfaceRegistry.addConfig register implementation classes
 * under their interface, in the order they are listed, with an optional JSON attribute as
 * per-implementation data. The nested types give the configs real class names: Class.getName
 * yields their binary names, which the registry loads. One config names a DTD that is not fetched
 * and must still be read.
 */
package com.belraria.interfaceregistry;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class InterfaceRegistryConfigTest {
    public interface Greeter {
    }

    public static class Hello implements Greeter {
    }

    public static class Hi implements Greeter {
    }

    public interface Namer {
    }

    public static class Plain implements Namer {
    }

    @Test
    public void configElementsAndAttributesReachTheRegistry() throws Exception {
        // The json attribute is single-quoted so that the JSON's double quotes need no escaping.
        String xml = "<?xml version=\"1.0\"?>\n<interfaces>\n"
                + " <interface class=\"" + Greeter.class.getName() + "\">\n"
                + "  <implementation class=\"" + Hello.class.getName() + "\" json='{\"lang\":\"en\"}'/>\n"
                + "  <implementation class=\"" + Hi.class.getName() + "\"/>\n"
                + " </interface>\n</interfaces>\n";
        InterfaceRegistry.addConfig(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        List<Class<Greeter>> classes = InterfaceRegistry.getImplementationClasses(Greeter.class);
        assertEquals(2, classes.size());
        // Classes are expected in the order the config lists them.
        assertEquals(Hello.class, classes.get(0));
        assertEquals(Hi.class, classes.get(1));
        // The json attribute of Hello is returned as a JSON object.
        assertEquals("en", InterfaceRegistry.getImplementationData(Greeter.class, Hello.class).getString("lang"));
    }

    /** A config that names a DTD is read without the DTD being fetched. */
    @Test
    public void configNamingADtdIsReadWithoutIt() throws Exception {
        // The DOCTYPE gives a relative system id for the DTD.
        String xml = "<?xml version=\"1.0\"?>\n<!DOCTYPE interfaces SYSTEM \"interfaces.dtd\">\n<interfaces>\n"
                + " <interface class=\"" + Namer.class.getName() + "\">\n"
                + "  <implementation class=\"" + Plain.class.getName() + "\"/>\n"
                + " </interface>\n</interfaces>\n";
        InterfaceRegistry.addConfig(new ByteArrayInputStream(xml.getBytes("UTF-8")));

        List<Class<Namer>> classes = InterfaceRegistry.getImplementationClasses(Namer.class);
        assertEquals(1, classes.size());
        assertEquals(Plain.class, classes.get(0));
    }
}
