package MeltaNix.Imaging;

// the state of an imaging that no client watches; ImagerState keeps all it needs
class ImagerStateMock extends ImagerState
{
}
