import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

	/** адрес получателя */
	private String address = null;
	/** тело сообщения */
	private String body = null;
	/** ссылка на текущий холст */
	private BrowserCanvas browser = null;
	/** выбор текста уведомления об успешной отправке */
	private boolean sentNotice = false;

	public SmsSender(BrowserCanvas _browser, String _address, String _body, boolean _sentNotice) {
		
		browser = _browser;
		sentNotice = _sentNotice;

		// Only digits are kept, plus a '+' that appears as the first character. Example: "+7 (12)
		// 3" becomes "+7123".
		StringBuffer sAddress = new StringBuffer();
		if (_address != null) {

			for (int i = 0; i < _address.length(); i++) {

				if (Character.isDigit(_address.charAt(i)) || (_address.charAt(i) == '+' && i == 0)) {
					// в номере убираем все, кроме цифр в начале может стоять +
					sAddress.append(_address.charAt(i));
				}
			}
		}
		// The message goes to port 5000 of the recipient.
		address = "sms://" + sAddress.toString() + ":5000";
		body = _body;
	}

	final public void send() {

		// Sending blocks, so each call runs on a new thread.
		Thread sms = new Thread(this); // создаем новый поток
		sms.start(); // запускаем
	}

	final public void run() {

		// создаем подключение
		MessageConnection conn = null;
		TextMessage msg = null;

		try {
			conn = (MessageConnection) Connector.open(address);
			msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(body);
			conn.send(msg);
			// Any exception, including a failed send, shows the failure alert instead.
			browser.showAlert("SMS", (sentNotice ? Main.getString(76) : Main.getString(115)), "SMS");
		} catch (Exception ex) {
			browser.showAlert("SMS", Main.getString(77), "SMS");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					// ошибка закрытия подключения игнорируется
				}
			}
		}
	}
}
