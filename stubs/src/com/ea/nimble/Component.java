// Stand-in for EA Nimble's component base class (com.ea.nimble.Component), which the registry does
// not serve. Nimble's core calls setup, restore and cleanup on each registered component; here they
// do nothing unless a component overrides them.
package com.ea.nimble;

public abstract class Component {

    public abstract String getComponentId();

    protected void setup() {
    }

    protected void restore() {
    }

    protected void cleanup() {
    }
}
