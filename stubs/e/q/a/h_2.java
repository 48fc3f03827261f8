// Stand-in for the Samsung TV SDK: h_2 stands for an error reported by the TV.
package e.q.a;

public class h_2 {
    private final long code;
    private final String message;

    public h_2(long code, String message) { this.code = code; this.message = message; }

    public String h() { return message; }

    public long i() { return code; }
}
