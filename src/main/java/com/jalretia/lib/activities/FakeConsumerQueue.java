/*
 * Consumer queue for tests that keeps added elements in the inherited mQueue with no background
 * consumers, and addIfAvailable always reports success. A test drives consumption by calling
 * simulateNextElementProcessing, which pops one element and hands it to the lambda. finish only
 * sets the flag that isStopped reports.
 */
package com.jalretia.lib.activities;

public class FakeConsumerQueue<K> extends ConsumerQueue<K> {

    private Consumer<K> mLambda;

    public FakeConsumerQueue( int queueMaxSize, int numActivities, Consumer<K> lambda) {
        super(queueMaxSize, numActivities);
        this.mLambda = lambda;
    }

    @Override
    public void add(K element) throws InterruptedException {
        mQueue.add(element);
    }

    @Override
    public boolean addIfAvailable(K element) throws InterruptedException
    {
        add( element );
        return true;
    }

    @Override
    public K pop() throws InterruptedException {
        return mQueue.pop();
    }

    @Override
    public void finish() throws InterruptedException {
        mFinish = true;
    }

    @Override
    public boolean isStopped() {
        return mFinish;
    }

    @Override
    public boolean checkIntegrity() {
        throw new UnsupportedOperationException();
    }

    public void simulateNextElementProcessing() throws InterruptedException {
        mLambda.consume(pop());
    }

    public int size() {
        return mQueue.size();
    }

}
