/*
 * Wraps a Result as a mapper node, starting from a new Result when none is given.
 */
package com.solvavo.middleware.mapper;

import com.solvavo.middleware.dataobject.Result;

public class ResultNode extends AbstractRecordNode<Result> {

    public ResultNode() {
        this(new Result());
    }

    public ResultNode(Result result) {
        super(result);
    }

    public Result getResult() {
        return getRecord();
    }
}
