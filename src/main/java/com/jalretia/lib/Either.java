/*
 * Holds one of two values and exposes it only through fold, which calls the function for whichever
 * side is held. map changes a right and passes a left through, leftMap the reverse, each returning
 * a new Either.
 */
package com.jalretia.lib;

import java.util.function.Function;

/**
 * One of two values: a left (by convention the failure) or a right.
 */
public abstract class Either<L, R>
{
  /**
   * The private constructor limits subclasses to the nested Left and Right.
   */
  private Either()
  {
  }

  public static <L, R> Either<L, R> left(L value)
  {
    return new Left<>(value);
  }

  public static <L, R> Either<L, R> right(R value)
  {
    return new Right<>(value);
  }

  /**
   * A success becomes a right, a failure a left holding its error.
   */
  public static <A> Either<Throwable, A> fromTry(Try<A> t)
  {
    return t.toEither();
  }

  public abstract <T> T fold(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight);

  public <X> Either<L, X> map(Function<? super R, ? extends X> f)
  {
    // For example right(2).map(x -> x + 1) gives right(3), while left("e").map(...) gives
    // left("e") without calling f.
    return fold(Either::left, right -> Either.right(f.apply(right)));
  }

  public <X> Either<X, R> leftMap(Function<? super L, ? extends X> f)
  {
    return fold(left -> Either.left(f.apply(left)), Either::right);
  }

  private static final class Left<L, R> extends Either<L, R>
  {
    private final L mValue;

    Left(L value)
    {
      mValue = value;
    }

    @Override
    public <T> T fold(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight)
    {
      return onLeft.apply(mValue);
    }
  }

  private static final class Right<L, R> extends Either<L, R>
  {
    private final R mValue;

    Right(R value)
    {
      mValue = value;
    }

    @Override
    public <T> T fold(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight)
    {
      return onRight.apply(mValue);
    }
  }
}
