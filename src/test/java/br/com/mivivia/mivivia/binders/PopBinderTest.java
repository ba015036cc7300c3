/*
 * Unit tests for PopBinder.fromUserPopParseObject in the JUnit TestCase style. setUp builds
 * user-pop ParseObjects that differ only in extra keys, plus an expected Pop holding just the
 * title trivago, and every comparison relies on Pop.equals. The cases check that a matching title
 * binds equal, that an extra desc value makes the result differ, that an unrelated key is ignored,
 * and that a null object raises BinderException.
 */
package br.com.mivivia.mivivia.binders;

import br.com.mivivia.mivivia.exceptions.BinderException;
import br.com.mivivia.mivivia.model.Pop;

import com.parse.ParseObject;

import junit.framework.Assert;
import junit.framework.TestCase;

public class PopBinderTest extends TestCase
{
    private ParseObject popParseObjectCorrect;
    private ParseObject popParseObjectWrong;
    private ParseObject popParseObjectOtherAttribute;

    private ParseObject userPopParseObjectCorrect;
    private ParseObject userPopParseObjectWrong;
    private ParseObject userPopParseObjectOtherAttribute;

    private Pop expected;

    @Override
    protected void setUp() throws Exception
    {
        super.setUp();

        userPopParseObjectCorrect = new ParseObject("UserPop");
        userPopParseObjectCorrect.put("title", "trivago");

        userPopParseObjectWrong = new ParseObject("UserPop");
        userPopParseObjectWrong.put("title", "trivago");
        userPopParseObjectWrong.put("desc", "desc");

        userPopParseObjectOtherAttribute = new ParseObject("UserPop");
        userPopParseObjectOtherAttribute.put("title", "trivago");
        userPopParseObjectOtherAttribute.put("other", "other");

        expected = new Pop();
        expected.setTitle("trivago");
    }

    public void testBindWithCorrectResult() throws Exception
    {
        Pop actual = PopBinder.fromUserPopParseObject(userPopParseObjectCorrect);
        Assert.assertEquals(expected, actual);
    }

    public void testBindWithWrongResult() throws Exception
    {
        Pop actual = PopBinder.fromUserPopParseObject(userPopParseObjectWrong);
        // The binder copies desc, so this result carries a description that the expected pop
        // lacks.
        Assert.assertFalse(expected.equals(actual));
    }

    public void testBindWithExtraAttributeResult() throws Exception
    {
        Pop actual = PopBinder.fromUserPopParseObject(userPopParseObjectOtherAttribute);
        // The binder reads only named keys, so the other key never reaches the Pop.
        Assert.assertEquals(expected, actual);
    }

    public void testBindWithNullResult() throws Exception
    {
        try
        {
            // A null object fails on the first field read inside the binder's try block, which
            // rethrows it as BinderException.
            PopBinder.fromUserPopParseObject(null);
            Assert.fail("should have thrown BinderException");
        }
        catch (BinderException e)
        {
            // do nothing, everything is fine
        }
    }
}
