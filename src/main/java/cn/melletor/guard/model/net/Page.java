package cn.melletor.guard.model.net;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a paged list reply.
 */
public class Page<T> implements Serializable {

    /**
     * Null when the reply carries no list.
     */
    private List<T> list;

    public List<T> getList() {
        return list;
    }

    public void setList(List<T> list) {
        this.list = list;
    }
}
