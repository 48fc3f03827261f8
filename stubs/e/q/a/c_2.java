// Stand-in for the Samsung TV SDK: c_2 stands for the audio player (only declared as a field type).
package e.q.a;

public class c_2 {
}
