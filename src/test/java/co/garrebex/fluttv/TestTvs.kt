package co.garrebex.fluttv

import co.garrebex.fluttv.example.DartSide

import standin.StandInTv

/** The example's TV list, read afresh, and the Dart side of a newly attached plugin. */
fun attachWithTvs(): DartSide {
    System.setProperty("tvs", "example/tvs.json")
    StandInTv.load()
    return DartSide(print = false)
}

fun tv(name: String): StandInTv = StandInTv.named(name)!!
