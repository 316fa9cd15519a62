/*
 * Empty marker class; the task constructors that accept it ignore it.
 */
package unnamed;

class AccessTag
{
}
