package net.zalvovan.crash.impl;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A Unity (C#) exception carried as a Throwable: its exception name, message and stack frames.
 * The stack comes either as Unity's text ("Class:Method (args) (at File.cs:12)" per line) or as
 * parallel arrays of class, method, file and line. It prints like a Java exception, with the
 * Unity exception name in place of a class name.
 */
class ThrowableUnity extends Throwable {
    private final String exceptionName;
    /**
     * Unity's stack text as given; null when the stack came as arrays.
     */
    private final String stackText;

    ThrowableUnity(String exceptionName, String message, String stack) {
        super(message, null, false, true);
        this.exceptionName = exceptionName;
        this.stackText = stack;
        setStackTrace(parseStack(stack));
    }

    /**
     * Index i of each array describes frame i. A missing method name becomes "".
     */
    ThrowableUnity(String exceptionName, String message, String[] classesNames, String[] methodNames,
                   String[] filesNames, int[] lineNumbers) {
        super(message, null, false, true);
        this.exceptionName = exceptionName;
        this.stackText = null;
        StackTraceElement[] frames = new StackTraceElement[classesNames.length];
        for (int i = 0; i < classesNames.length; i++) {
            String method = methodNames[i] != null ? methodNames[i] : "";
            frames[i] = new StackTraceElement(classesNames[i], method, filesNames[i], lineNumbers[i]);
        }
        setStackTrace(frames);
    }

    private static StackTraceElement[] parseStack(String stack) {
        List<StackTraceElement> frames = new ArrayList<>();
        for (String rawLine : stack.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            String file = null;
            int lineNumber = -1;
            int at = line.lastIndexOf("(at ");
            if (at >= 0 && line.endsWith(")")) {
                String location = line.substring(at + 4, line.length() - 1);
                int colon = location.lastIndexOf(':');
                file = colon > 0 ? location.substring(0, colon) : location;
                if (colon > 0) {
                    try {
                        lineNumber = Integer.parseInt(location.substring(colon + 1).trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                line = line.substring(0, at).trim();
            }
            int paren = line.indexOf('(');
            String head = (paren >= 0 ? line.substring(0, paren) : line).trim();
            int separator = head.lastIndexOf(':');
            if (separator < 0) {
                separator = head.lastIndexOf('.');
            }
            String className = separator > 0 ? head.substring(0, separator) : head;
            String methodName = separator > 0 ? head.substring(separator + 1) : "";
            frames.add(new StackTraceElement(className, methodName, file, lineNumber));
        }
        return frames.toArray(new StackTraceElement[0]);
    }

    @Override
    public String toString() {
        String message = getLocalizedMessage();
        return message != null ? exceptionName + ": " + message : exceptionName;
    }

    /**
     * A stack given as text is printed as given, one "at" line per Unity frame.
     */
    @Override
    public void printStackTrace(PrintWriter writer) {
        if (stackText == null) {
            super.printStackTrace(writer);
            return;
        }
        writer.println(this);
        for (String line : stackText.split("\n")) {
            if (!line.trim().isEmpty()) {
                writer.println("\tat " + line.trim());
            }
        }
    }

    @Override
    public void printStackTrace(PrintStream stream) {
        PrintWriter writer = new PrintWriter(stream, true);
        printStackTrace(writer);
        writer.flush();
    }
}
