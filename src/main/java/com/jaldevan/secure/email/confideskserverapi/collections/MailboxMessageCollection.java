/*
 * Holds mailbox messages keyed by a string id that is compared case-insensitively. addOrUpdate
 * copies fields into an existing message with the same id or appends the message. removeById
 * deletes every match, and sort orders the messages newest first by createdAt using the inner
 * comparator.
 */
package com.jaldevan.secure.email.confideskserverapi.collections;

import com.jaldevan.secure.email.confideskserverapi.CObject;
import com.jaldevan.secure.email.confideskserverapi.models.mailbox.MailboxMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class MailboxMessageCollection extends ArrayList<MailboxMessage> implements CObject
{
    private MailboxMessageComparator mailboxMessageComparator = new MailboxMessageComparator();

    public MailboxMessageCollection() {}

    public MailboxMessageCollection(Collection<? extends MailboxMessage> c)
    {
        super(c);
    }

    public void addOrUpdate(MailboxMessage message)
    {
        if(contains(message.getId()))
            update(message);
        else
            add(message);
    }

    public boolean contains(String messageId)
    {
        for(MailboxMessage message : this)
            if(message.getId().equalsIgnoreCase(messageId))
                return true;

        return false;
    }

    public MailboxMessage getById(String id)
    {
        for(MailboxMessage message : this)
            if(message.getId().equalsIgnoreCase(id))
                return message;

        return null;
    }

    /**
     * The message must already exist, because a missing id makes getById return null and the first
     * setter throw NullPointerException. The stored instance is kept, so references to it see the
     * new values, and only the header fields below are copied.
     */
    public void update(MailboxMessage message)
    {
        MailboxMessage updatedMessage = getById(message.getId());

        updatedMessage.setFrom(message.getFrom());
        updatedMessage.setTo(message.getTo());
        updatedMessage.setCreatedAt(message.getCreatedAt());
        updatedMessage.setSubject(message.getSubject());
        updatedMessage.setImportant(message.isImportant());
        updatedMessage.setRead(message.isRead());
        updatedMessage.setHasAttachments(message.isHasAttachments());
        updatedMessage.setSourceType(message.getSourceType());
    }

    /**
     * The backward walk removes every entry with this id, not only the first one, and a null id
     * throws NullPointerException.
     */
    public void removeById(String id)
    {
        for(int ii = size() - 1; ii >= 0; -- ii)
            if(id.equalsIgnoreCase(get(ii).getId()))
                remove(ii);
    }

    public void removeAllByIds(String[] messageIds)
    {
        for(String id : messageIds)
            removeById(id);
    }

    public void sort()
    {
        Collections.sort(this, mailboxMessageComparator);
    }

    /**
     * Orders by descending createdAt, so createdAt 200 against 100 gives -1 and puts 200 first.
     * Equal times give 0, and since Collections.sort is stable, such messages keep their current
     * order.
     */
    private class MailboxMessageComparator implements Comparator<MailboxMessage>, Serializable
    {
        @Override
        public int compare(MailboxMessage message1, MailboxMessage message2)
        {
            if(message1.getCreatedAt() > message2.getCreatedAt())
                return -1;
            else if(message1.getCreatedAt() < message2.getCreatedAt())
                return 1;
            else
                return 0;
        }
    }
}
