/*
 * Chains several Strategy objects into one and applies each to the same channel in insertion
 * order. The handlers they add therefore appear in the pipeline in that order.
 */
package cn.weldenix.java.netty.handler;

import io.netty.channel.socket.SocketChannel;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 复合处理器策略。
 * <pre>
 *  CompositeStrategy compositeStrategy = new CompositeStrategy();
 *  compositeStrategy.addLast(strategy1).addLast(strategy2); //添加多个Helper
 * </pre>
 * 
 */
public class CompositeStrategy implements Strategy {

    /**
     * Insertion order is the order of application, and a strategy added twice is applied twice.
     */
    private final List<Strategy> strategies = new LinkedList<>();

    public CompositeStrategy() {
    }

    public CompositeStrategy(Strategy... strategies) {
        this.strategies.addAll(Arrays.asList(strategies));
    }

    public CompositeStrategy addLast(Strategy strategy) {
        this.strategies.add(strategy);
        return this;
    }

    @Override
    public void apply(SocketChannel ch) throws Exception {
        for (Strategy strategy : strategies) {
            // An exception from one strategy ends the loop, so later strategies are not applied to
            // that channel.
            strategy.apply(ch);
        }
    }
}
