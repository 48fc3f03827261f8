// Stand-in for the Samsung TV SDK: n_2 stands for the media player base; only its repeat mode is used.
package e.q.a;

public class n_2 {
    public enum l_2 { OFF, SINGLE, ALL }
}
