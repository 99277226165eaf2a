/*
 * Fans each event out to every mediator passed to the constructor, in argument order, for both
 * handle variants; the varargs array is kept as given.
 */
package de.obvenor.javafx.utils;

public class CompositeMediator implements Mediator
{
    private final Mediator[] mediators_;

    public CompositeMediator(Mediator... mediators)
    {
        mediators_ = mediators;
    }

    public final void handle(String event)
    {
        for(Mediator m : mediators_)
            m.handle(event);
    }

    public final void handle(String event, Mediatus mediatus)
    {
        for(Mediator m : mediators_)
            m.handle(event, mediatus);
    }
}
