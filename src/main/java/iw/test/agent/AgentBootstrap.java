package iw.test.agent;

/**
 * Created once when the recording services load (record_'s static block); it holds nothing and
 * does nothing beyond being constructed.
 */
final class AgentBootstrap
{
}
