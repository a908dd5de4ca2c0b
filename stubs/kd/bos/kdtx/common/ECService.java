// Stand-in for the contract of a distributed transaction branch service: the session calls it
// with the branch's parameters after the operation's transaction.
package kd.bos.kdtx.common;

public interface ECService {
    void execute(CommonParam param);
}
