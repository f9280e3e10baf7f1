// Stand-in for the application server that loads this module: only the members the module calls.
package com.dornemex.bos.service.message.jms;

import com.dornemex.bos.service.message.Message;

public class TextMessage extends Message {
}
