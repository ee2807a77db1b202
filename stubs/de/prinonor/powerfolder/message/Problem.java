// Stand-in for the host program's Problem message: a peer reports an error; fatal ones end the connection.
package de.prinonor.powerfolder.message;

public class Problem extends Message {
    private static final long serialVersionUID = 100L;

    public String message;
    public boolean fatal;
    public int problemCode;

    public Problem(String message, boolean fatal, int problemCode) {
        this.message = message;
        this.fatal = fatal;
        this.problemCode = problemCode;
    }

    @Override
    public String toString() {
        return "Problem" + (fatal ? " (fatal)" : "") + ": " + message;
    }
}
