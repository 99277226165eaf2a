package net.quaratix.base;

import java.nio.channels.SelectableChannel;

/**
 * Class for change requests (internal message between the client & server threads and
 * its NIO selector).
 *
 */
class ChangeRequest
{
    
    enum Type
    {
        REGISTER,
        CHANGEOPS,
        CANCELOPS
    }
    
    /**
     * Stores the values unchecked; ops is meant as selection-key interest bits for the channel,
     * used with the chosen request type.
     */
    ChangeRequest(final SelectableChannel channel, final Type type, final int ops)
    {
        channel_ = channel;
        type_ = type;
        ops_ = ops;
    }

    SelectableChannel channel_;
    Type type_;
    int ops_;
}
