// The hero's projectiles: declared by BaseCanvas, used by nothing yet.
class projectiles {
}
