// Stands in for me.vkryl.core.lambda.Destroyable (the messenger X utility library, served by no
// package registry); written from the callers in this project.
package me.vkryl.core.lambda;

public interface Destroyable {
    void performDestroy();
}
