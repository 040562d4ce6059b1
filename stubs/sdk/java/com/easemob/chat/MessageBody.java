// Stand-in for the Easemob IM SDK message body base class.
package com.easemob.chat;

public abstract class MessageBody {
}
