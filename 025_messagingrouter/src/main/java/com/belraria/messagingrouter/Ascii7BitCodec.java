package com.belraria.messagingrouter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a Java string into one byte per UTF-16 char, each below 0x80, without bit packing.
 * Accented Latin letters become their base letter, and a few symbols become a nearby ASCII
 * character.
 */
public class Ascii7BitCodec {
    /**
     * Looked up only for chars at or above 128, because lower chars are written unchanged. Every
     * value must stay below 0x80 to keep the output 7-bit. This is an anonymous HashMap subclass
     * filled by an instance initializer, which is why it declares its own serialVersionUID.
     */
    private static final Map<Character,Byte> charEncodingMap = new HashMap<Character,Byte>() {
        private static final long serialVersionUID = 1L;

        { 
          put((char)0x00E1,(byte)0x61); // lower case a with acute
          put((char)0x00E0,(byte)0x61); // lower case a with grave
          put((char)0x00E4,(byte)0x61); // lower case a with dieresis
          put((char)0x00E2,(byte)0x61); // lower case a with circumflex
          put((char)0x00E3,(byte)0x61); // lower case a with tilde
          put((char)0x00E5,(byte)0x61); // lower case a with ring above
          put((char)0x00E6,(byte)0x61); // lower case ae
          
          put((char)0x00C1,(byte)0x41); // upper case A with acute
          put((char)0x00C0,(byte)0x41); // upper case A with grave
          put((char)0x00C4,(byte)0x41); // upper case A with dieresis
          put((char)0x00C2,(byte)0x41); // upper case A with circumflex
          put((char)0x00C3,(byte)0x41); // upper case A with tilde
          put((char)0x00C5,(byte)0x41); // upper case A with ring above
          put((char)0x00C6,(byte)0x41); // upper case AE 
          
          put((char)0x00A9,(byte)0x63); // copyright sign
          put((char)0x00E7,(byte)0x63); // lower case c with cedilla
          put((char)0x00C7,(byte)0x43); // upper case C with cedilla

          put((char)0x00E9,(byte)0x65); // lower case e with acute
          put((char)0x00E8,(byte)0x65); // lower case e with grave
          put((char)0x00EB,(byte)0x65); // lower case e with dieresis
          put((char)0x00EA,(byte)0x65); // lower case e with circumflex
          put((char)0x0113,(byte)0x65); // lower case e with macron
          
          put((char)0x00C9,(byte)0x45); // upper case E with acute
          put((char)0x00C8,(byte)0x45); // upper case E with grave
          put((char)0x00CB,(byte)0x45); // upper case E with dieresis
          put((char)0x00CA,(byte)0x45); // upper case E with caret
          
          put((char)0x00ED,(byte)0x69); // lower case i with acute
          put((char)0x00EC,(byte)0x69); // lower case i with grave
          put((char)0x00EF,(byte)0x69); // lower case i with dieresis
          put((char)0x00EE,(byte)0x69); // lower case i with circumflex
          
          put((char)0x00CD,(byte)0x49); // upper case I with acute
          put((char)0x00CC,(byte)0x49); // upper case I with grave
          put((char)0x00CF,(byte)0x49); // upper case I with dieresis
          put((char)0x00CE,(byte)0x49); // upper case I with caret
          
          put((char)0x00F1,(byte)0x6E); // lower case n with tilde
          put((char)0x00D1,(byte)0x4E); // upper case N with tilde

          put((char)0x00F3,(byte)0x6F); // lower case o with acute
          put((char)0x00F2,(byte)0x6F); // lower case o with grave
          put((char)0x00F6,(byte)0x6F); // lower case o with dieresis
          put((char)0x00F4,(byte)0x6F); // lower case o with circumflex
          put((char)0x0153,(byte)0x6F); // lower case oe
          put((char)0x00F5,(byte)0x6F); // lower case o with tilde
          put((char)0x00F8,(byte)0x6F); // lower case o with slash

          put((char)0x00D3,(byte)0x4F); // upper case O with acute
          put((char)0x00D2,(byte)0x4F); // upper case O with grave
          put((char)0x00D6,(byte)0x4F); // upper case O with dieresis
          put((char)0x00D4,(byte)0x4F); // upper case O with caret
          put((char)0x0152,(byte)0x4F); // upper case oe
          put((char)0x00D5,(byte)0x4F); // upper case O with tilde
          put((char)0x00D8,(byte)0x4F); // upper case O with slash
          
          put((char)0x00DF,(byte)0x73); // lower case sharp s
          
          put((char)0x00FA,(byte)0x75); // lower case u with acute
          put((char)0x00F9,(byte)0x75); // lower case u with grave
          put((char)0x00FC,(byte)0x75); // lower case u with dieresis
          put((char)0x00FB,(byte)0x75); // lower case u with circumflex
          
          put((char)0x00DA,(byte)0x55); // upper case U with acute
          put((char)0x00D9,(byte)0x55); // upper case U with grave
          put((char)0x00DC,(byte)0x55); // upper case U with dieresis
          put((char)0x00DB,(byte)0x55); // upper case U with circumflex
          
          put((char)0x00D7,(byte)0x78); // multiplication sign
          put((char)0x00A4,(byte)0x78); // currency sign
          
          put((char)0x00FF,(byte)0x79); // lower case y with dieresis
          put((char)0x00FD,(byte)0x79); // lower case y with acute

          put((char)0x0178,(byte)0x59); // upper case Y with dieresis
          
          put((char)0x00AE,(byte)0x72); // registered sign
          put((char)0x00B6,(byte)0x70); // pilcrow sign
          put((char)0x2122,(byte)0x74); // trade mark sign
          put((char)0x00B2,(byte)0x21); // superscript 2
          put((char)0x00BF,(byte)0x3F); // inverted question sign
        } 
    };
    /**
     * The output length always equals src.length(); for example, "é€" gives 0x65 then 0x5F, since
     * € is not in the map. An empty string gives an empty array and a null src throws
     * NullPointerException. A character outside the BMP is two surrogate chars, neither mapped, so
     * it becomes two '_' bytes.
     */
    public static byte[] toUnpacked7BitAsciiFromJavaString(String src) throws IOException {    
        int length = src.length();
        // Exact capacity, because every char produces exactly one byte.
        ByteArrayOutputStream srcEncoded = new ByteArrayOutputStream(length);       

        for(int index = 0 ; index < length ; index++) {
            char c = src.charAt(index);
            // Chars 0 to 127, control characters included, are already 7-bit ASCII and pass
            // through as is.
            if(c < 128) {
               srcEncoded.write((byte) c);
            } else {
                Byte newValue = charEncodingMap.get(c);
                if(null != newValue) {
                    srcEncoded.write(newValue);
                } else {
                    // unmapped characters become "_"
                    srcEncoded.write((byte)0x5F);
                }
            }
        }
        return srcEncoded.toByteArray();
    }

}
