package app.seeds

// What a host answered to a probe: the seed hosts it offers and how long the answer holds.
internal class LookupResult(val seeds: List<Seed>, val ttlMs: Long) {
    class Seed(val host: String)
}
