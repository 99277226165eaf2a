/*
 * Turns throwables and their cause chains into indented text for display. getCausesString prints
 * every link of the chain, while getCausesStringTopAndDeepest prints only the outermost throwable
 * and the root cause. Both cap the stack frames per throwable and can leave the deepest cause's
 * trace uncut. getUltimateCause walks the same chain without formatting.
 */
package de.obvenor.javafx.utils;

public abstract class ErrorUtils
{
    /**
     * Small helper to get the stacktraces of the causes given.
     * 
     * @param t The throwable to start with
     * @param stackFrames The max. number of stack frame elements per cause given
     * @return The throwable and all of its causes along with their stacktraces.
     */
    public static String getCausesString(Throwable t, int stackFrames, boolean deepestCauseComplete)
    {
        StringBuilder b = new StringBuilder();
        String indent = "";
        
        Throwable cause;
        while(t != null)
        {
            b.append(indent).append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
            cause = t.getCause();
            int f = 0;
            for(StackTraceElement ste : t.getStackTrace())
            {
                // && binds tighter than ||, so on the last link with deepestCauseComplete every
                // frame is printed; otherwise frames stop after stackFrames. With stackFrames 3
                // and A caused by B, A gets three frames, then "Caused by:", then B indented by
                // three spaces.
                if(cause == null && deepestCauseComplete || f++ < stackFrames)
                    b.append(indent).append(ste.toString()).append("\n");
                else
                    break;
            }
            if(cause != null)
            {
                b.append(indent).append("Caused by:\n");
                indent += "   ";
            }
            else
                break;
            
            t = cause;
        }

        return b.toString();
    }

    public static String getCausesString(Throwable t, int stackFrames)
    {
        return getCausesString(t, stackFrames, true);
    }

    public static String getCausesStringTopAndDeepest(Throwable t, int stackFrames, boolean deepestCauseComplete)
    {
        StringBuilder b = new StringBuilder();
        String indent = "";
        
        Throwable cause = t.getCause();
        // A throwable without a cause is printed once, unindented, as its own deepest cause.
        if(cause != null)
        {
            b.append(indent).append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
            int f = 0;
            for(StackTraceElement ste : t.getStackTrace())
            {
                if(f++ < stackFrames)
                    b.append(indent).append(ste.toString()).append("\n");
                else
                    break;
            }
        
            b.append(indent).append("Ultimately caused by:\n");
            indent += "   ";

            // Skips any intermediate causes, so only the top and the last link appear.
            while(t.getCause() != null)
                t = t.getCause();
        }
        
        b.append(indent).append(t.getClass().getName()).append(": ").append(t.getMessage()).append("\n");
        int f = 0;
        for(StackTraceElement ste : t.getStackTrace())
        {
            if(deepestCauseComplete || f++ < stackFrames)
                b.append(indent).append(ste.toString()).append("\n");
            else
                break;
        }

        return b.toString();
    }

    /**
     * Returns t itself when it has no cause.
     */
    public static Throwable getUltimateCause(Throwable t)
    {
        Throwable c = null;
        while((c = t.getCause()) != null)
            t = c;
        return t;
    }
}
