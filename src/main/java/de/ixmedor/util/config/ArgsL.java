package de.ixmedor.util.config;

import de.ixmedor.util.stringing.Stringing;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Command-line parser. Options are registered with option(), parsed with eval(), and read back
 * with get()/getAll(). usage() renders text and option descriptions in registration order.
 */
public class ArgsL {
    public enum Optionality {
        OPTIONAL, MANDATORY
    }

    public enum Cardinality {
        SINGLE, MULTIPLE
    }

    /**
     * The only constructor overwrites these two values. The separator '=' is fixed.
     */
    private Character optionPrefix_ = '-';
    private boolean optionsMayBeCombined_ = true;
    private char optValueSeparator_ = '=';

    /**
     * Keys are matched exactly and case-sensitively. The TreeMap makes the default check in eval
     * visit options in key order.
     */
    private final Map<String, Option> options_ = new TreeMap<>();
    /**
     * Only ever appended to, so repeated eval calls accumulate positional arguments.
     */
    private final List<String> positionalArgs_ = new LinkedList<>();
    /**
     * Holds Option, Indent and String objects. They are rendered via toString only when usage() is
     * called.
     */
    private final List<Object> usageSnippets_ = new LinkedList<>();

    // ___________________________________________________________ Static utils_

    private static class Indent {
        /**
         * Static, so shared by all ArgsL instances. It starts at 3 and only ever grows as keys are
         * registered.
         */
        private static int width_ = 3;
        private static String indent_;

        @Override
        public String toString() {
            // Built once on first use and cached for every instance. A later increase of width_
            // does not change it. With width_ 3 it is three spaces.
            if (indent_ == null) {
                indent_ = " ";
                for (int i = 1; i < width_; i++) {
                    indent_ += " ";
                }
            }
            return indent_;
        }
    }

    // _________________________________________________________ ValueTyper_

    /**
     * A {@code Typer} can convert a {@code String} to a typed data
     * object
     *
     * @param <T>
     *            the tyoe this {@code Typer} generates
     */
    private static abstract class ValueTyper<T> {
        abstract T toType(String s);

        abstract String getSimpleTypeName();

        /**
         * Dispatch is by exact wrapper class, so int.class or any other type throws
         * IllegalArgumentException.
         */
        static ValueTyper<?> instance(Class<?> c) {
            if (c == String.class) {
                return new ValueTyper<String>() {
                    @Override
                    String toType(String s) {
                        return s;
                    }

                    @Override
                    String getSimpleTypeName() {
                        return "String";
                    }
                };
            } else if (c == Integer.class) {
                return new ValueTyper<Integer>() {
                    @Override
                    Integer toType(String s) {
                        // Throws NumberFormatException on malformed input. ValueConstraint relies
                        // on this to reject the value.
                        return Integer.valueOf(s);
                    }

                    @Override
                    String getSimpleTypeName() {
                        return "Integer";
                    }
                };
            } else if (c == Double.class) {
                return new ValueTyper<Double>() {
                    @Override
                    Double toType(String s) {
                        return Double.valueOf(s);
                    }

                    @Override
                    String getSimpleTypeName() {
                        return "Double";
                    }
                };
            } else if (c == Float.class) {
                return new ValueTyper<Float>() {
                    @Override
                    Float toType(String s) {
                        return Float.valueOf(s);
                    }

                    @Override
                    String getSimpleTypeName() {
                        return "Float";
                    }
                };
            } else if (c == Long.class) {
                return new ValueTyper<Long>() {
                    @Override
                    Long toType(String s) {
                        return Long.valueOf(s);
                    }

                    @Override
                    String getSimpleTypeName() {
                        return "Long";
                    }
                };
            } else if (c == Short.class) {
                return new ValueTyper<Short>() {
                    @Override
                    Short toType(String s) {
                        return Short.valueOf(s);
                    }

                    @Override
                    String getSimpleTypeName() {
                        return "Short";
                    }
                };
            } else if (c == Boolean.class) {
                return new ValueTyper<Boolean>() {
                    @Override
                    Boolean toType(String s) {
                        // Never throws. Anything other than "true", ignoring case, becomes false,
                        // so the type check accepts every string.
                        return Boolean.valueOf(s);
                    }

                    @Override
                    String getSimpleTypeName() {
                        return "Boolean";
                    }
                };
            }
            throw new IllegalArgumentException(
                    "Cannot handle values of " + c);
        }
    }

    // _______________________________________________________ Constraint_

    private static abstract class ValueConstraint {
        abstract boolean satisfiedBy(String s);

        private static ValueConstraint instance(final ValueTyper<?> typer) {
            return new ValueConstraint() {
                @Override
                public boolean satisfiedBy(
                        String s) {
                    // The converted value is discarded. addValue converts again after this check
                    // succeeds.
                    try {
                        typer.toType(s);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                public String toString() {
                    // Fragments begin with a space because they are appended directly after
                    // "constraint" and concatenated in composites.
                    return " of type " + typer.getSimpleTypeName();
                }

            };
        }

        private static ValueConstraint instance(final Pattern pattern) {
            return new ValueConstraint() {
                @Override
                public boolean satisfiedBy(String value) {
                    // matches() requires the whole value to match. For example, "\\d+" rejects
                    // "12a".
                    return pattern.matcher(value)
                            .matches();
                }

                @Override
                public String toString() {
                    return " conforming to regular expression \"" +
                            pattern.pattern() + "\"";
                }
            };
        }

        private static ValueConstraint instance(String regex) {
            return instance(Pattern.compile(regex));
        }
    }

    /**
     * All constraints must hold, checked in insertion order and stopping at the first failure.
     * option() adds the type check before the regex.
     */
    private static class CompositeValueConstraint extends ValueConstraint {
        List<ValueConstraint> constraints_ = new LinkedList<>();

        CompositeValueConstraint(ValueConstraint... constraints) {
            for (ValueConstraint c : constraints) {
                constraints_.add(c);
            }
        }

        /**
         * @see de.ixmedor.util.config.ArgsL$ValueConstraint#satisfiedBy(java.lang.String)
         */
        @Override
        public boolean satisfiedBy(String value) {
            for (ValueConstraint c : constraints_) {
                if (!c.satisfiedBy(value)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * @see de.ixmedor.util.config.ArgsL.ValueConstraint#toString()
         */
        @Override
        public String toString() {
            String s = "";
            for (ValueConstraint c : constraints_) {
                s += c.toString();
            }
            return s;
        }

        void add(ValueConstraint c) {
            constraints_.add(c);
        }
    }

    // ____________________________________________________________ Definitions_

    private static abstract class Option {
        String key_;
        private String explanation_;

        private Option(String key, String explanation) {
            key_ = key;
            explanation_ = explanation;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(key_);
            // Pads the key to Indent.width_ columns. For example, with width 5, key "out" gets two
            // spaces. A longer key gets no padding.
            for (int i = key_.length(); i < Indent.width_; i++) {
                b.append(' ');
            }
            // String.split drops trailing empty lines, so trailing newlines in the explanation
            // vanish.
            String[] lines = explanation_.split("\\n");
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    b.append("\n");
                }
                b.append(lines[i]);
            }
            return b.toString();
        }
    }

    private static class SimpleOption extends Option {
        /**
         * False until the key appears on the command line. get() returns it as a Boolean.
         */
        private boolean value_;

        private SimpleOption(String key, String explanation) {
            super(key, explanation);
        }
    }

    private static class VOption<T> extends Option {
        ValueTyper<T> typer_;
        ValueConstraint constraint_;
        T defolt_;
        boolean mandatory_;
        private T value_;

        private VOption(String key, ValueTyper<T> typer,
                ValueConstraint constraint,
                T defolt,
                boolean mandatory,
                String explanation) {
            super(key, explanation);
            typer_ = typer;
            constraint_ = constraint;
            defolt_ = defolt;
            mandatory_ = mandatory;
        }

        boolean hasValue() {
            return value_ != null;
        }

        boolean addValue(String s) {
            // A repeated single-value option keeps its first value. It reports an error but still
            // returns true, so eval does not fail on it.
            if (value_ != null) {
                System.err.println("Error: Trying to assign additional value \""
                        + s +
                        "\" to single-value option " + key_ + ", ignoring value.");
                return true;
            }
            // The trimmed string, not the raw argument, is both checked and converted.
            s = Stringing.trimQuotes(s);
            if (!constraint_.satisfiedBy(s)) {
                System.err.println("Error in argument \"" + s +
                        "\" to option \"" + key_ +
                        "\", constraint " + constraint_ + " not satisfied.");
                // value_ stays unset, so eval may later apply the default to this option.
                return false;
            }
            value_ = typer_.toType(s);
            return true;
        }

        private void useDefault() {
            value_ = defolt_;
        }

        /**
         * @see de.ixmedor.util.config.ArgsL.Option#toString()
         */
        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(super.toString());
            // MVOption calls this method for the key and explanation. It must not get the
            // single-value line.
            if (this instanceof MVOption) {
                // a multi-value option states its values itself
                return b.toString();
            }
            b.append("\n");
            b.append(new Indent().toString());
            b.append("Takes a single value");
            b.append(constraint_);

            if (mandatory_) {
                b.append(", mandatory");
            } else {
                b.append(", optional");
                if (defolt_ != null) {
                    b.append(", default: ").append(defolt_);
                }
            }
            return b.toString();
        }

    }

    /**
     * values_ collects every occurrence. The inherited value_ is set only by useDefault, which is
     * what get and getAll fall back to when values_ is empty.
     */
    private static class MVOption<T> extends VOption<T> {
        private List<T> values_ = new LinkedList<>();

        private MVOption(String key,
                ValueTyper<T> typer,
                ValueConstraint constraint,
                T defolt,
                boolean mandatory,
                String explanation) {
            super(key, typer, constraint, defolt, mandatory, explanation);
        }

        @Override
        boolean addValue(String s) {
            s = Stringing.trimQuotes(s);
            if (!constraint_.satisfiedBy(s)) {
                System.err.println("Error in argument \"" + s +
                        "\" to option \"" + key_ +
                        "\", constraint " + constraint_ + " not satisfied.");
                return false;
            }
            values_.add(typer_.toType(s));
            return true;
        }

        @Override
        boolean hasValue() {
            return values_.size() > 0;
        }

        @Override
        public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(super.toString());

            b.append("\n");
            b.append(new Indent().toString());
            b.append("Takes one or more values");
            b.append(constraint_);

            if (mandatory_) {
                b.append(", mandatory");
            } else {
                b.append(", optional");
                if (defolt_ != null) {
                    b.append(", default: ").append(defolt_);
                }
            }
            return b.toString();
        }

    }

    // _____________________________________________________________ Interface_

    /**
     * Constructs an instance of ArgsL with the specified options.
     *
     * @param optionPrefix
     *            a {@code Character} that distinguishes an option key
     *            from a positional argument, can be {@code null} if all
     *            arguments shall be considered options in case an option
     *            is expected.
     * @param optionsMayBeCombined
     *            an optional flag indicating whether single-character
     *            options may be combined, similar to {@code tar -xfz}
     */
    public ArgsL(Character optionPrefix,
            boolean optionsMayBeCombined) {
        optionPrefix_ = optionPrefix;
        optionsMayBeCombined_ = optionsMayBeCombined;
    }

    @SuppressWarnings("unchecked")
    private <T> void option(
            String key,
            Class<T> type,
            String regex,
            T defolt,
            boolean mandatory,
            boolean multiple,
            String explanation) {
        // An unsupported type throws here, before anything is registered.
        ValueTyper<T> typer = (ValueTyper<T>) ValueTyper.instance(type);
        // With a regex, a value must both convert to the type and match the whole regex.
        ValueConstraint constraint = (regex != null) ? new CompositeValueConstraint(
                ValueConstraint.instance(typer), ValueConstraint.instance(regex))
                : ValueConstraint.instance(typer);
        // A mandatory option must be given on the command line, so a default would never apply.
        if (mandatory && defolt != null) {
            System.err
                    .println("Warning: mandatory option " + key +
                            " doesn't allow a default value (ignored).");
            defolt = null;
        }
        Option opt = multiple
                ? new MVOption<T>(key, typer, constraint,
                        defolt,
                        mandatory,
                        explanation)
                : new VOption<T>(key, typer,
                        constraint,
                        defolt,
                        mandatory,
                        explanation);
        // A repeated key replaces the earlier definition here. The earlier Option stays in the
        // usage snippets.
        options_.put(key, opt);
        // Example: key "out" with prefix '-' gives 3 + 1 + 1 = 5 columns, and without a prefix it
        // gives 4.
        Indent.width_ = Math.max(Indent.width_,
                key.length() + ((optionPrefix_ != null) ? 1 : 0) + 1);
        // A newline separates snippets, with none before the first.
        if (!usageSnippets_.isEmpty()) {
            usageSnippets_.add("\n");
        }
        usageSnippets_.add(opt);
    }

    /**
     * Records the existence of a value-carrying option {@code key} that
     * is constrained by the regular expression {@code regex} and must
     * satisfy {@code opt} and may appear {@code card}-many times on the
     * command line. An option type inferred from the type parameter.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @param type
     *            the type of values this option expects to find
     * @param regex
     *            a regular expression to which all options this value
     *            of this option must conform to
     * @param opt
     *            denotes mandatory or optional
     * @param card
     *            how often this option may appear
     * @param explanation
     *            an explanation to be shown
     */
    public <T> void option(String key, Class<T> type,
            String regex,
            Optionality opt,
            Cardinality card,
            String explanation) {
        option(key, type, regex, null, opt == Optionality.MANDATORY,
                card == Cardinality.MULTIPLE,
                explanation);
    }

    /**
     * Records the existence of a value-carrying option {@code key} that
     * must satisfy {@code opt} and may appear {@code card}-many times on
     * the command line.
     * An option type is inferred from the type parameter.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @param type
     *            the type of values this option expects to find
     * @param opt
     *            denotes mandatory or optional
     * @param card
     *            how often this option may appear
     * @param explanation
     *            an explanation to be shown
     */
    public <T> void option(String key, Class<T> type,
            Optionality opt,
            Cardinality card,
            String explanation) {
        option(key, type, null, null, opt == Optionality.MANDATORY,
                card == Cardinality.MULTIPLE,
                explanation);
    }

    /**
     * Records the existence of a value-carrying option {@code key} that
     * is constrained by the regular expression {@code regex}
     * and may appear {@code card}-many times on the command line.
     * The option type is inferred from {@code defolt}, which must not
     * be null.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @param regex
     *            a regular expression to which all values of this
     *            option must conform to
     * @param defolt
     *            the default value for this option
     * @param card
     *            how often this option may appear
     * @param explanation
     *            an explanation to be shown
     */
    @SuppressWarnings("unchecked")
    public <T> void option(String key,
            String regex, T defolt, Cardinality card, String explanation) {
        // The option type is the runtime class of defolt, for example Integer for 8080. A null
        // defolt throws NullPointerException.
        option(key, (Class<T>) defolt.getClass(), regex, defolt, false,
                card == Cardinality.MULTIPLE, explanation);
    }

    /**
     * Records the existence of a value-carrying option {@code key} that
     * will accept any value matching the type of {@code defolt}.
     * The value of {@code defolt} will be used if the option is not
     * specified on the command line. The option type is inferred from
     * {@code defolt}, which must not be null.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @param defolt
     *            the default value for this option
     * @param explanation
     *            an explanation to be shown
     */
    @SuppressWarnings("unchecked")
    public <T> void option(String key,
            T defolt, String explanation) {
        option(key, (Class<T>) defolt.getClass(), null, defolt, false, false,
                explanation);
    }

    /**
     * Records the existence of an unconstrained value-carrying option
     * {@code key}. An option type is inferred from the type parameter.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @param type
     *            the type of values this option expects to find
     * @param explanation
     *            an explanation to be shown
     */
    public void option(String key, Class<?> type,
            String explanation) {
        // Optional, single-valued and without a default, so get returns null unless given.
        option(key, type, null, null, false, false,
                explanation);
    }

    /**
     * Records the existence of a non-value-carrying option {@code key}.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @param explanation
     *            an explanation to be shown
     */
    public void option(String key,
            String explanation) {
        // Registered like value options so usage width and order stay consistent.
        Option opt = new SimpleOption(key, explanation);
        options_.put(key, opt);
        Indent.width_ = Math.max(Indent.width_,
                key.length() + ((optionPrefix_ != null) ? 1 : 0) + 1);
        if (!usageSnippets_.isEmpty()) {
            usageSnippets_.add("\n");
        }
        usageSnippets_.add(opt);
    }

    /**
     * Records the specified {@code text} for display on usage message.
     * Will be inserted into the usage message exactly once for every
     * recording call.
     * Unindented text may be used to create headlines in the usage
     * message.
     *
     * @param text
     *            the text to be used, will not be copied
     * @param indent
     *            whether every line of the text shall be indented
     */
    public void text(String text, boolean indent) {
        if (!usageSnippets_.isEmpty()) {
            usageSnippets_.add("\n");
        }
        if (indent) {
            // Each line gets its own Indent. Trailing empty lines are dropped by split.
            String[] lines = text.split("\\n");
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    usageSnippets_.add("\n");
                }
                usageSnippets_.add(new Indent());
                usageSnippets_.add(lines[i]);
            }
        } else {
            usageSnippets_.add(text);
        }
    }

    /**
     * Conveinience method for calling {@link #text(String, boolean)}
     * without indentation.
     *
     * @param text
     *            the text to be used, must not be null
     */
    public void text(String text) {
        text(text, false);
    }

    /**
     * Evaluates the specified command line.
     *
     * @param args
     *            a {@code String} array of command line arguments
     * @return {@code true} only if the {@code String} array is well-formed
     *         and no errors were encountered
     */
    public boolean eval(String... args) {
        boolean result = true;
        // The label lets the inner loop over combined letters skip to the next argument.
        L1: for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (optionPrefix_ != null) {
                // An empty argument yields char 0, so it is treated as positional rather than
                // indexed.
                char prefix = arg.isEmpty() ? 0 : arg.charAt(0);
                if (prefix != optionPrefix_) {
                    positionalArgs_.add(arg);
                    continue L1;
                }
                // The prefix is stripped once, so "--x" is looked up as "-x".
                arg = arg.substring(1);
            }
            // An exact key match wins over combined letters, so "-abc" finds option "abc" before
            // trying "a", "b" and "c".
            Option opt = options_.get(arg);
            if (opt != null) {
                if (opt instanceof SimpleOption) {
                    ((SimpleOption) opt).value_ = true;
                } else {
                    // The next argument is the value unless it starts with the prefix. With '-',
                    // "-n -5" reports a missing value, while "-n=-5" works.
                    if ((i + 1 < args.length)
                            && (optionPrefix_ == null || args[i + 1].isEmpty() || args[i + 1].charAt(0) != optionPrefix_)) {
                        @SuppressWarnings("rawtypes")
                        VOption option = (VOption) opt;
                        // ++i consumes the value so it is not parsed again as an argument.
                        result &= option.addValue(args[++i]);
                    } else {
                        System.err.println(
                                "Error: Missing value for key \"" + opt.key_ +
                                        "\".");
                        result = false;
                    }
                }
            } else if (arg.indexOf(optValueSeparator_) > -1) {
                // Split at the first separator, so "D=a=b" gives key "D" and value "a=b". An empty
                // key ("=x") or an empty value ("n=") is rejected.
                int p = arg.indexOf(optValueSeparator_);
                if (p != 0 && p != arg.length() - 1) {
                    opt = options_.get(arg.substring(0, p));
                    if (opt instanceof SimpleOption) {
                        System.err.println("Error: Disallowed value with option \"" +
                                arg +
                                "\".");
                        result = false;
                    } else if (opt instanceof VOption) {
                        @SuppressWarnings("rawtypes")
                        VOption option = (VOption) opt;
                        result &= option.addValue(arg.substring(p + 1));
                    } else {
                        // Printed as a warning, yet it makes eval return false.
                        System.err.println("Warning: Unknown option \"" +
                                arg.substring(0, p) + "\".");
                        result = false;
                    }
                } else {
                    System.err.println(
                            "Error: Misplaced option-value-separator:\"" + arg +
                                    "\".");
                    result = false;
                }
            } else if (optionsMayBeCombined_) {
                // Each character is a one-letter key. In "-xvf out", x and v are flags and f takes
                // "out". Several value letters consume the following arguments in turn.
                for (int c = 0; c < arg.length(); c++) {
                    opt = options_.get(arg.substring(c, c + 1));
                    if (opt != null) {
                        if (opt instanceof SimpleOption) {
                            ((SimpleOption) opt).value_ = true;
                        } else {
                            if ((i + 1 < args.length)
                                    && (optionPrefix_ == null || args[i + 1].isEmpty() || args[i + 1].charAt(0) != optionPrefix_)) {
                                @SuppressWarnings("rawtypes")
                                VOption option = (VOption) opt;
                                result &= option.addValue(args[++i]);
                            } else {
                                System.err.println(
                                        "Error: Missing value for option \"" +
                                                opt.key_ +
                                                "\".");
                                result = false;
                            }
                        }
                    } else {
                        System.err.println("Warning: Unknown option \"" + arg +
                                "\" (skipped).");
                        result = false;
                        // Stops the group at the first unknown letter. Letters before it stay set.
                        continue L1;
                    }
                }
            } else {
                // Reached only when combining is off. A prefixed unknown argument is then stored
                // without its prefix.
                positionalArgs_.add(arg);
            }
        }
        // check/use defaults
        for (Map.Entry<String, Option> me : options_.entrySet()) {
            Option opt = me.getValue();
            if (opt instanceof VOption) {
                @SuppressWarnings("rawtypes")
                VOption v = (VOption) opt;
                if (!v.hasValue()) {
                    if (v.mandatory_) {
                        System.err.println("Error: Mandatory key \"" + v.key_ +
                                "\" not specified.");
                        result = false;
                    } else {
                        // Without a default, value_ stays null and get returns null.
                        if (v.defolt_ != null) {
                            v.useDefault();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the usage info, a {@code String} that contains all
     * {@code text}-methods calls and short descriptions of all the
     * calls to {@code option}.
     *
     * @return a nicely formatted {@code String} intended to be displayed
     *         on standard error or a log file
     */
    public String usage() {
        // Option lines are padded using the current Indent.width_, so usage() should follow all
        // option() calls.
        StringBuilder b = new StringBuilder();
        for (Object o : usageSnippets_) {
            b.append(o.toString());
        }
        return b.toString();
    }

    /**
     * Returns the unique result of a value-carrying option, can be
     * {@code null} if the option was not specified or had no default.
     * <p/>
     *
     * Note that this always returns a {@code T} or {@code null}, which
     * is good enough in most cases.
     * The intended use is that the caller knows what he's passing to the
     * program and possibly must compute something from an unexpectedly
     * typed argument, in which case s/he do this by overriding
     * {@code Object.toString}.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @return the value, null if no value was specified
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) throws UndefinedOptionException {
        Option opt = options_.get(key);
        if (opt == null) {
            throw new UndefinedOptionException("No known option: " + key);
        } else if (opt instanceof VOption) {
            // Only the first of several values is returned.
            if (opt instanceof MVOption) {
                MVOption<T> mv = (MVOption<T>) opt;
                // no values given: fall back to the default, if any
                return mv.values_.isEmpty() ? ((VOption<T>) mv).value_ : mv.values_.get(0);
            }
            return ((VOption<T>) opt).value_;
        } else {
            // Flags come back as Boolean. If the caller expects another T, a ClassCastException
            // occurs at the call site.
            return (T) Boolean.valueOf(((SimpleOption) opt).value_);
        }
    }

    /**
     * Returns the result of a value-carrying option as a {@code List}.
     * For value-carrying options that may appear only once, returns a
     * single-element list whose element may be {@code null}.
     * <p/>
     *
     * Note that the elements are always of type {@code T} or {@code null},
     * which is good enough in most cases.
     * The intended use is that the caller knows what he's passing to the
     * program and possibly must compute something from an unexpectedly
     * typed argument, in which case s/he do this by overriding
     * {@code Object.toString}.
     *
     * @param key
     *            the key this option is referred to by on the command
     *            line (excluding a possible prefix character)
     * @return the values of the option
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getAll(String key) throws UndefinedOptionException {
        Option opt = options_.get(key);
        if (opt == null) {
            throw new UndefinedOptionException("No known option: " + key);
        } else if (opt instanceof VOption) {
            if (opt instanceof MVOption) {
                MVOption<T> mv = (MVOption<T>) opt;
                // no values given: fall back to the default, if any
                if (!mv.values_.isEmpty() || ((VOption<T>) mv).value_ == null) {
                    // The internal list itself is returned, so changes by the caller affect later
                    // get and getAll results.
                    return mv.values_;
                }
            }
            // Single-value options yield one element, which is null if absent and without a
            // default.
            List<T> li = new LinkedList<>();
            li.add(((VOption<T>) opt).value_);
            return li;
        } else {
            List<T> li = new LinkedList<>();
            li.add((T) Boolean.valueOf(((SimpleOption) opt).value_));
            return li;
        }
    }

    /**
     * Returns the positional argument at {@code pos}, counting from the
     * left, the first positional argument at index 0.
     *
     * @param pos
     *            the index position of the arguments as they appeared on
     *            the command line
     * @return the {@code pos}-th positional, non-option argument
     *         from the left, or {@code null} if there is none
     */
    public String get(int pos) {
        // An out-of-range position yields null rather than an exception.
        return (pos >= 0 && pos < positionalArgs_.size())
                ? positionalArgs_.get(pos)
                : null;
    }
}
