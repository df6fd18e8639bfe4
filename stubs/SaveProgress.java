/**
 * Stand-in for the SMS billing service behind the unlock gate. Billing is not rebuilt: every
 * message goes unpaid unless a test's own call to setPaid says otherwise.
 */
public class SaveProgress
{
    private static boolean paid = false;

    public SaveProgress(GameMIDlet midlet, String resource)
    {
    }

    /** For tests only: whether the messages that follow are paid. */
    public static void setPaid(boolean isPaid)
    {
        paid = isPaid;
    }

    /** Sends message number index; true when it went through and was paid. */
    public boolean sendMessage(int index, boolean confirm)
    {
        return paid;
    }
}
