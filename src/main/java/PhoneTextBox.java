/*
 * A TextBox tied to a FormItem. Under the phone number constraint, getString removes every
 * character except digits, parentheses, hyphen, plus and space.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class PhoneTextBox extends TextBox
{
  public FormItem item;
  
  public PhoneTextBox(String title, String text, int maxSize, int constraints, FormItem i)
  {
    super(title, text, maxSize, constraints);
    item = i;
  }
  
  public final String getString()
  {
    String text = super.getString();
    // for phone number input keep only digits and the usual separators
    if ((text != null) && (text.length() != 0) && (getConstraints() == TextField.PHONENUMBER))
    {
      StringBuffer buffer = new StringBuffer(text);
      int i = 0;
      while (i < buffer.length())
      {
        char c = buffer.charAt(i);
        if ((Character.isDigit(c)) || (c == '(') || (c == ')') || (c == '-') || (c == '+') || (c == ' ')) {
          // i advances only for a kept character, because deleteCharAt shifts the next character
          // into i. For example, "1a2" becomes "12".
          i++;
        } else {
          buffer.deleteCharAt(i);
        }
      }
      return new String(buffer);
    }
    return text;
  }
}
