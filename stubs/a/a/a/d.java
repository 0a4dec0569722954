/*
 * Stand-in for the Swing GroupLayout that the dialogs were built with, which stands here under
 * obfuscated names. It hands every call on to swing-layout's org.jdesktop.layout.GroupLayout
 * (Maven org.swinglabs:swing-layout:1.0.3), whose int constants are the ones the callers pass:
 * LEADING 1, TRAILING 2, BASELINE 3, CENTER 4, DEFAULT_SIZE -1, PREFERRED_SIZE -2; preferred gaps
 * RELATED 0 and UNRELATED 1.
 */
package a.a.a;

import java.awt.Component;
import java.awt.Container;

import org.jdesktop.layout.GroupLayout;

public class d extends GroupLayout {

    public d(Container host) {
        super(host);
    }

    /** A parallel group with the given alignment. */
    public Parallel a(int alignment) {
        return new Parallel(createParallelGroup(alignment));
    }

    public Parallel a_7(int alignment, boolean resizable) {
        return new Parallel(createParallelGroup(alignment, resizable));
    }

    public Sequential a_6() {
        return new Sequential(createSequentialGroup());
    }

    /** Sets the horizontal group. */
    public void a(Chain group) {
        setHorizontalGroup(group.group);
    }

    /** Sets the vertical group. */
    public void b(Chain group) {
        setVerticalGroup(group.group);
    }

    /** A group of the layout; every call returns the group itself so that calls can be chained. */
    public abstract static class Chain {
        final GroupLayout.Group group;

        Chain(GroupLayout.Group group) {
            this.group = group;
        }
    }

    public static final class Parallel extends Chain {
        private final GroupLayout.ParallelGroup parallel;

        Parallel(GroupLayout.ParallelGroup parallel) {
            super(parallel);
            this.parallel = parallel;
        }

        public Parallel a(Component component) {
            parallel.add(component);
            return this;
        }

        public Parallel a(Component component, int min, int pref, int max) {
            parallel.add(component, min, pref, max);
            return this;
        }

        public Parallel a(Chain group) {
            parallel.add(group.group);
            return this;
        }

        /** A gap. */
        public Parallel a_11(int min, int pref, int max) {
            parallel.add(min, pref, max);
            return this;
        }

        public Parallel a(int alignment, Component component) {
            parallel.add(alignment, component);
            return this;
        }

        public Parallel a(int alignment, Chain group) {
            parallel.add(alignment, group.group);
            return this;
        }

        public Parallel a(int alignment, Component component, int min, int pref, int max) {
            parallel.add(alignment, component, min, pref, max);
            return this;
        }
    }

    public static final class Sequential extends Chain {
        private final GroupLayout.SequentialGroup sequential;

        Sequential(GroupLayout.SequentialGroup sequential) {
            super(sequential);
            this.sequential = sequential;
        }

        public Sequential a(Component component) {
            sequential.add(component);
            return this;
        }

        public Sequential a(Component component, int min, int pref, int max) {
            sequential.add(component, min, pref, max);
            return this;
        }

        public Sequential a(Chain group) {
            sequential.add(group.group);
            return this;
        }

        /** A gap. */
        public Sequential a_11(int min, int pref, int max) {
            sequential.add(min, pref, max);
            return this;
        }

        /** A preferred gap: 0 related, 1 unrelated. */
        public Sequential a_12(int type) {
            sequential.addPreferredGap(type);
            return this;
        }

        /** A container gap. */
        public Sequential a_13() {
            sequential.addContainerGap();
            return this;
        }

        public Sequential a_14(int pref, int max) {
            sequential.addContainerGap(pref, max);
            return this;
        }
    }
}
