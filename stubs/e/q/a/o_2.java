// Stand-in for the Samsung TV SDK: o_2 stands for a result callback.
package e.q.a;

public interface o_2<T> {
    void onSuccess(T result);
    void onError(h_2 error);
}
