/*
 * Represents a result as either a Success holding a value or a Failure holding a Throwable, with
 * static helpers that build, combine and pick among such results. Many instance methods are built
 * on fold, which calls only the function for the subclass at hand, so user code runs only on the
 * matching side. Functions passed to map, flatMap, mapError and recover go through safe, so their
 * exceptions become Failures instead of escaping. The private constructor leaves the nested
 * Success and Failure as the only subclasses.
 */
package com.jalretia.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class Try<A> {
  private Try() {}

  /**
   * Runs the supplier once. VirtualMachineError, ThreadDeath and LinkageError are rethrown as they
   * are, while any other Throwable, checked or not, is captured in a Failure.
   */
  public static <A> Try<A> of(final ThrowingSupplier<A, ? extends Throwable> v) {
    try {
      return new Success<>(v.get());
    } catch (final VirtualMachineError | ThreadDeath | LinkageError e) {
      throw e;
    } catch (final Throwable e) {
      return new Failure<>(e);
    }
  }

  public static <A> Try<A> fromOptional(final java.util.Optional<A> v) {
    return v.<Try<A>>map(Success::new).orElseGet(() -> new Failure<>(new NoSuchElementException("Optional.empty")));
  }

  /**
   * A value of the wrong type makes Class.cast throw ClassCastException, which becomes a Failure;
   * a null value passes cast and yields a Success of null.
   */
  public static <A> Try<A> cast(final Object a, final Class<A> clazz) {
    return of(() -> clazz.cast(a));
  }

  /**
   * Builds a fresh list so neither input is modified, which the emptyList seed in sequence needs
   * because it cannot be added to.
   */
  private static <A> List<A> concatenate(final List<A> l1, final List<A> l2) {
    final ArrayList<A> res = new ArrayList<>();
    res.addAll(l1);
    res.addAll(l2);
    return res;
  }

  /**
   * Folds left to right, appending each success value to a copied list; once the accumulator is a
   * Failure, flatMap skips every later element, so the first failure in iteration order is
   * returned. Example: [Success(1), Failure(e), Success(3)] gives Failure(e), and an empty
   * collection gives Success of an empty list. The third lambda merges partial results when the
   * stream is parallel.
   */
  public static <A> Try<List<A>> sequence(final Collection<Try<A>> lst) {
    final Try<List<A>> z = new Success<>(Collections.emptyList());
    return lst.stream().reduce(z, (acc, itm) -> acc.flatMap(acc1 -> itm.map(it -> concatenate(acc1, Collections.singletonList(it)))), (t1, t2) -> t1.flatMap(l1 -> t2.map(it -> concatenate(l1, it))));
  }

  public static <A> java.util.Optional<Try<A>> first(final Predicate<Try<A>> predicate, final Supplier<Try<A>>[] array) {
    return first(predicate, Arrays.asList(array));
  }

  /**
   * Calls suppliers one at a time in list order and stops at the first result the predicate
   * accepts, so later suppliers are never invoked; returns empty if none match, including for an
   * empty list.
   */
  public static <A> java.util.Optional<Try<A>> first(final Predicate<Try<A>> predicate, final List<Supplier<Try<A>>> list) {
    Try<A> res;
    final Iterator<Supplier<Try<A>>> it = list.iterator();
    while (it.hasNext()) {
      final Supplier<Try<A>> hd = it.next();
      res = hd.get();
      if (predicate.test(res)) {
        return java.util.Optional.of(res);
      }
    }
    return java.util.Optional.empty();
  }

  /**
   * Returns the first Success, or a Failure with a bare NoSuchElementException when all fail or
   * none are given, dropping the inputs' own errors. Each try is wrapped in a supplier only to
   * reuse the list version of first.
   */
  public static <A> Try<A> first(final Try<? extends A>... lst) {
    final List<Supplier<Try<A>>> suppliers = Arrays.stream(lst).map(i -> (Supplier<Try<A>>) () -> i.map(v -> (A) v)).collect(Collectors.toList());
    final java.util.Optional<Try<A>> result = first(Try::isSuccess, suppliers);
    return result.orElseGet(() -> failure(new NoSuchElementException()));
  }

  public static <A> java.util.Optional<A> anySuccess(final Supplier<Try<A>>... lst) {
    return anySuccess(Arrays.asList(lst));
  }

  /**
   * getOrThrow cannot throw here because first has already checked isSuccess.
   */
  public static <A> java.util.Optional<A> anySuccess(final List<Supplier<Try<A>>> lst) {
    return first(Try::isSuccess, lst).map(v -> java.util.Optional.of(v.getOrThrow())).orElseGet(java.util.Optional::empty);
  }

  public static <A> java.util.Optional<Throwable> anyFailure(final Supplier<Try<A>>... lst) {
    return anyFailure(Arrays.asList(lst));
  }

  /**
   * On the first failing result, map is skipped and getOrElse hands the stored Throwable to
   * Optional.of.
   */
  public static <A> java.util.Optional<Throwable> anyFailure(final List<Supplier<Try<A>>> lst) {
    return first(Try::isFailure, lst).flatMap(t -> t.map(__ -> java.util.Optional.<Throwable>empty()).getOrElse(java.util.Optional::of));
  }

  public static <A> List<A> values(final List<Try<A>> lst) {
    return lst.stream().filter(Try::isSuccess).map(Try::getOrThrow).collect(Collectors.toList());
  }

  public static <A> List<Throwable> errors(final List<Try<A>> lst) {
    return lst.stream().filter(Try::isFailure).map(Try::getErrorOrThrow).collect(Collectors.toList());
  }

  /**
   * Wraps a throwing function so each call goes through of and returns a Try.
   */
  public static <A, B> Function<A, Try<B>> safe(final ThrowingFunction<A, ? extends B, ? extends Exception> f) {
    return a -> of(() -> f.apply(a));
  }

  /**
   * The unchecked cast holds because A is a supertype of the held value's type; a Failure keeps
   * its error.
   */
  public static <A> Try<A> upCast(final Try<? extends A> t) {
    return t.map(b -> (A) b);
  }

  /**
   * Each validator receives the previous successful value, and the first Failure short-circuits
   * the rest through flatMap. Example: if v1 returns Success(x) and v2 returns Failure(e), the
   * result is Failure(e) and v3 is never called. With no validators the result is Success of the
   * input.
   */
  @SafeVarargs
  public static <A> Function<A, Try<A>> pipe(final Function<A, ? extends Try<A>>... validators) {
    return a -> {
      Try<A> res = success(a);
      for(final Function<A, ? extends Try<A>> validator : validators) {
        res = res.flatMap(validator::apply);
      }
      return res;
    };
  }

  /**
   * An outer Failure keeps its error; otherwise the inner try is returned as it is.
   */
  public static <A> Try<A> flatten(final Try<Try<A>> t) {
    return t.fold(Function.identity(), Try::failure);
  }


  /**
   * Exceptions thrown by the consumer are not captured and propagate as E; this is returned for
   * chaining.
   */
  public <E extends Exception> Try<A> ifPresent(final ThrowingConsumer<A, E> consumer) throws E {
    if(isSuccess()) {
      consumer.accept(getOrThrow());
    }

    return this;
  }

  public <E extends Exception> Try<A> ifFailure(final ThrowingConsumer<Throwable, E> consumer) throws E {
    if(isFailure()) {
      consumer.accept(getErrorOrThrow());
    }

    return this;
  }

  public abstract <B> B fold(final Function<A, ? extends B> onSuccess, final Function<Throwable, ? extends B> onError);

  public abstract boolean isSuccess();

  public boolean isFailure() {
    return !isSuccess();
  }

  public <B> Try<B> map(final ThrowingFunction<A, ? extends B, ? extends Exception> f) {
    return fold(safe(f), Failure::new);
  }

  public <B> Try<B> flatMap(final ThrowingFunction<A, Try<B>, ? extends Exception> f) {
    return fold(safe(f).andThen(Try::flatten), Failure::new);
  }

  public Try<A> mapError(final ThrowingFunction<Throwable, Throwable, ? extends Exception> f) {
    // On Failure, the Throwable f returns becomes the new error, and if f throws, that exception
    // becomes the error, so the result is a Failure either way.
    return fold(Success::new, safe(f).andThen(it -> it.flatMap(Failure::new)));
  }

  /**
   * On Failure, the Try returned by f replaces this one, which can turn an error into a Success.
   */
  public Try<A> recover(final ThrowingFunction<Throwable, Try<A>, ? extends Exception> f) {
    return fold(Success::new, safe(f).andThen(Try::flatten));
  }

  public java.util.Optional<A> toOptional() {
    return fold(java.util.Optional::of, __ -> java.util.Optional.empty());
  }

  public Either<Throwable, A> toEither() {
    return fold(Either::right, Either::left);
  }

  public java.util.Optional<Throwable> toOptionalError() {
    return fold(__ -> java.util.Optional.<Throwable>empty(), java.util.Optional::of);
  }

  /**
   * The alternative is built before the call, unlike the supplier overload, which Success never
   * invokes.
   */
  public Try<A> orElse(final Try<? extends A> other) {
    return fold(Success::new, (__) -> upCast(other));
  }

  public abstract <E extends Exception> Try<A> orElse(ThrowingSupplier<Try<? extends A>, E> supplier) throws E;

  public A getOrThrow() {
    // On Failure, orElseThrow rethrows the stored error and the catch below wraps it, so callers
    // always get a RuntimeException whose cause is that error.
    return getOrThrow(RuntimeException::new);
  }

  /**
   * Any Throwable from orElseThrow, even a RuntimeException, is passed to err, and what err
   * returns is thrown.
   */
  public <E extends Throwable> A getOrThrow(final Function<Throwable, E> err) throws E {
    try {
      return orElseThrow();
    } catch (final Throwable e) {
      throw err.apply(e);
    }
  }

  /**
   * On a Success this throws NoSuchElementException, so check isFailure first.
   */
  public Throwable getErrorOrThrow() {
    return fold((__) -> { throw new NoSuchElementException("Success try"); }, Function.identity());
  }

  public A orElseThrow() throws Throwable {
    return orElseThrow(Throwable.class);
  }

  public abstract <E extends Throwable> A orElseThrow(Class<E> errorClass) throws E;

  public abstract <E extends Throwable> A orElseThrow(Class<E> errorClass, Function<Throwable, E> adapter) throws E;

  public abstract <E extends Exception> A getOrElse(ThrowingFunction<Throwable, ? extends A, E> onError) throws E;

  public A orElse(final A defaultValue) {
    return fold(Function.identity(), err -> defaultValue);
  }

  public <E extends Exception> A getOrElse(final ThrowingSupplier<A, E> defaultValue) throws E {
    return getOrElse(err -> defaultValue.get());
  }

  public static <A> Try<A> success(final A a) {
    return new Success<A>(a);
  }

  public static <A> Try<A> failure(final Throwable err) {
    return new Failure<A>(err);
  }

  /**
   * Returns the value directly from every accessor and ignores fallback arguments without calling
   * them.
   */
  private static class Success<A> extends Try<A> {
    private final A value;

    Success(final A value) {
      this.value = value;
    }

    public A getValue() { return value; }

    @Override
    public <B> B fold(final Function<A, ? extends B> onSuccess, final Function<Throwable, ? extends B> onError) {
      return onSuccess.apply(this.value);
    }

    @Override
    public boolean isSuccess() {
      return true;
    }

    @Override
    public <E extends Exception> Try<A> orElse(final ThrowingSupplier<Try<? extends A>, E> supplier) {
      return this;
    }

    @Override
    public <E extends Throwable> A orElseThrow(final Class<E> errorClass) {
      return value;
    }

    @Override
    public <E extends Throwable> A orElseThrow(final Class<E> errorClass, final Function<Throwable, E> adapter) {
      return value;
    }

    @Override
    public <E extends Exception> A getOrElse(final ThrowingFunction<Throwable, ? extends A, E> onError) {
      return value;
    }

    @Override
    public String toString() {
      return "Try.Success(" + value + "}";
    }

  }

  private static class Failure<A> extends Try<A> {
    private final Throwable error;

    Failure(final Throwable error) {
      this.error = error;
    }

    public Throwable getError() { return error; }

    @Override
    public <B> B fold(final Function<A, ? extends B> onSuccess, final Function<Throwable, ? extends B> onError) {
      return onError.apply(this.error);
    }

    @Override
    public boolean isSuccess() {
      return false;
    }

    @Override
    public <E extends Exception> Try<A> orElse(final ThrowingSupplier<Try<? extends A>, E> supplier) throws E {
      // The supplier runs only here, and its exception propagates rather than becoming a Failure.
      return upCast(supplier.get());
    }

    /**
     * A RuntimeException that is not an errorClass instance is thrown unwrapped, and any other
     * Throwable is wrapped. Example: errorClass IOException with a stored SQLException throws a
     * RuntimeException caused by the SQLException.
     */
    @Override
    public <E extends Throwable> A orElseThrow(final Class<E> errorClass) throws E {
      if(errorClass.isInstance(error)) {
        throw (E) error;
      }

      if(error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }

      throw new RuntimeException(error);
    }

    @Override
    public <E extends Throwable> A orElseThrow(final Class<E> errorClass, final Function<Throwable, E> adapter) throws E {
      if(errorClass.isInstance(error)) {
        throw (E) error;
      }

      throw adapter.apply(error);
    }

    @Override
    public <E extends Exception> A getOrElse(final ThrowingFunction<Throwable, ? extends A, E> onError) throws E {
      return onError.apply(this.error);
    }

    @Override
    public String toString() {
      return "Try.Failure(" + error.getClass().getSimpleName() + "(\"" + error.getMessage() + "\")}";
    }

  }
}
