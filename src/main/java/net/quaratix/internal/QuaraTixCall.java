package net.quaratix.internal;

import java.io.Serializable;

import net.quaratix.util.StringUtils;
import net.quaratix.util.security.Password;

/**
 * Wrapper class representing an QuaraTix request for attaching to a subject or calling a method on the subject.
 */
public class QuaraTixCall implements Serializable {

    /** Enumeration for call types. */
    public enum Type {
        ATTACH_TO_SUBJECT,
        CALL_SUBJECT
    };

    public final Type type_ ;
    public final Class<?> clazz_;
    public final String subjectID_;
    public final String method_;
    public final Class<?>[] parameterTypes_;
    /**
     * Elements must be Serializable, or serializing the call fails.
     */
    public final Object[] parameters_;

    /**
     * Password supplied with the call.
     */
    public Password password_;

    /**
     * Arguments are stored as given, without null checks or copies, so later changes to the arrays
     * show in this call.
     */
    public QuaraTixCall(Type type, Class<?> clazz, String subjectID, String method, Class<?>[] parameterTypes, Object[] parameters) {
        type_ = type;
        clazz_ = clazz;
        subjectID_ = subjectID;
        method_ = method;
        parameterTypes_ = parameterTypes;
        parameters_ = parameters;
    }

    /**
     * The password is left out. Null arrays print as "null".
     */
    public String toString() {
        return  "job="         + type_ +
                " class="      + clazz_ +
                " subjectID="  + subjectID_ +
                " method="     + method_ +
                " parameterTypes=" + StringUtils.arrayToString(parameterTypes_, ",") +
                " parameters=" + StringUtils.arrayToString(parameters_, ",");
    }

    /** Serial version number for comparison for serialized objects between different program versions. */
    private static final long serialVersionUID = 1L;

}
