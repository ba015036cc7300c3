/*
 * Copies the fields of a user-pop ParseObject into a new Pop, turning payout into a Double that
 * defaults to 0.0 and deriving the alreadyOpened flag from the activityOpened and status fields.
 * Any failure while reading, including a null object, is rethrown as BinderException with the
 * original message.
 */
package br.com.mivivia.mivivia.binders;

import br.com.mivivia.mivivia.exceptions.BinderException;
import br.com.mivivia.mivivia.model.Pop;

import com.parse.ParseObject;

public class PopBinder
{
    public static Pop fromUserPopParseObject(ParseObject userPopParseObject) throws BinderException
    {
        Pop pop = new Pop();

        try
        {
            // Each string field is cast directly, so a non-string value throws ClassCastException
            // and ends as BinderException.
            pop.setId((String) userPopParseObject.get("objectId"));
            pop.setTitle((String) userPopParseObject.get("title"));
            pop.setDesc((String) userPopParseObject.get("desc"));
            pop.setUrlImg((String) userPopParseObject.get("urlImg"));
            pop.setUrlApp((String) userPopParseObject.get("urlApp"));
            pop.setAndroidPackage((String) userPopParseObject.get("androidPackage"));
            pop.setRevenueType((String) userPopParseObject.get("revenueType"));
            pop.setRevenueRate((String) userPopParseObject.get("revenueRate"));
            pop.setCategories((String) userPopParseObject.get("categories"));
            pop.setIdx((String) userPopParseObject.get("idx"));

            // Payout treatment: stored either as Double or Integer
            try{
                // A whole-number payout comes back as Integer and fails this cast; the inner
                // attempt converts it, so 5 becomes 5.0. Any other type leaves payout unset.
                pop.setPayout((Double) userPopParseObject.get("payout"));
            } catch(Exception e)
            {
                try{
                    int x = (Integer) userPopParseObject.get("payout");
                    pop.setPayout(new Double(x));
                } catch (Exception exception)
                {
                    // Do nothing
                }
            }

            // Fail safe
            if(pop.getPayout() == null)
            {
                // Covers a missing payout or one of neither type.
                pop.setPayout(0.0);
            }

            // Flag to identify if the pop has already been opened.
            pop.setAlreadyOpened(false);
            // Only the exact value OPENED sets the flag; null or any other value keeps it false.
            String alreadyOpenedString = (String) userPopParseObject.get("activityOpened");
            if(alreadyOpenedString != null)
            {
                if(alreadyOpenedString.equals("OPENED"))
                {
                    pop.setAlreadyOpened(true);
                }
            }

            pop.setStatus((String) userPopParseObject.get("status"));
            // A substring match, so any status containing INSTALLED_USED marks the pop opened
            // whatever activityOpened says; a null status throws here and becomes BinderException.
            if(pop.getStatus().contains("INSTALLED_USED"))
            {
                pop.setAlreadyOpened(true);
            }

            pop.setPopParseObject(userPopParseObject);
        }
        catch (Exception e)
        {
            throw new BinderException(e.getMessage());
        }

        return pop;
    }
}
