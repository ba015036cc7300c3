/*
 * Checks PopDeserializer against small JSON strings whose keys and values are unquoted, relying on
 * the lenient parsing of Gson and org.json.
 */
package br.com.mivivia.mivivia.serialization;

import br.com.mivivia.mivivia.exceptions.DeserializerException;
import br.com.mivivia.mivivia.model.Pop;

import junit.framework.TestCase;

public class PopDeserializerTest extends TestCase {

    private String jsonStringCorrect;
    private String jsonStringWrong;
    private String jsonStringOtherAttribute;
    private Pop expected;

    @Override
    protected void setUp() throws Exception {
        super.setUp();

        jsonStringCorrect = "{title:trivago, objectId:id}";
        // The desc value is expected to make the result differ from expected, while the other key
        // in the next string is expected to be ignored.
        jsonStringWrong = "{title:trivago, desc:desc, objectId:id}";
        jsonStringOtherAttribute = "{title:trivago, other:other, objectId:id}";

        expected = new Pop();
        expected.setTitle("trivago");
        expected.setId("id");
    }

    public void testDeserializeWithCorrectResult() throws Exception {
        Pop actual = PopDeserializer.fromJsonString(jsonStringCorrect);

        assertEquals(expected, actual);
    }

    public void testDeserializeWithWrongResult() throws Exception {
        Pop actual = PopDeserializer.fromJsonString(jsonStringWrong);

        assertFalse(expected.equals(actual));
    }

    public void testDeserializeWithExtraAttributeResult() throws Exception {
        Pop actual = PopDeserializer.fromJsonString(jsonStringOtherAttribute);

        assertEquals(expected, actual);
    }

    /**
     * Passing null must end in DeserializerException. The method wraps any exception it meets, so
     * this holds whichever call fails first.
     */
    public void testDeserializeWithNullResult() throws Exception {
        try {
            PopDeserializer.fromJsonString(null);
            fail("should have thrown DeserializerException");
        } catch (DeserializerException ex) {
            // pass
        }
    }
}
