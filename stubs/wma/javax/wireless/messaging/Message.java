// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the members the
// browser calls, nothing more.
package javax.wireless.messaging;

public interface Message
{
}
